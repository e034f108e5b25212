/*
 * Shows the settings screen: two switches and a language choice, each read from SettingsManager's
 * settingsFlow and written back through its suspend update methods, launched from the screen's
 * coroutine scope. The controls hold no state of their own and move only when the saved value
 * returns through the flow. Picking a language saves the code and then recreates the hosting
 * activity, found by unwrapping the Compose context, instead of changing strings in place.
 */
package com.bellalia.myrecipes.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.Settings
import com.bellalia.myrecipes.data.SettingsManager
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so one SettingsManager survives recompositions and a new one is made only
    // if the context changes.
    val settingsManager = remember(context) { SettingsManager(context) }
    // Until the stored settings arrive, the default Settings() fills the first frame, so the
    // switches and radio rows start at default values.
    val settings by settingsManager.settingsFlow.collectAsState(initial = Settings())
    // This scope is cancelled when SettingsScreen leaves the composition, and any write still
    // running is cancelled with it.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.settings), onBackClick)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // With a null description, SettingsSwitchRow shows the title alone.
            SettingsSwitchRow(stringResource(R.string.show_kbju), null, settings.showKBJU) {
                scope.launch { settingsManager.updateShowKBJU(it) }
            }
            SettingsSwitchRow(
                stringResource(R.string.separate_dishes_drinks),
                stringResource(R.string.separate_dishes_drinks_desc),
                settings.separateDishesAndDrinks
            ) {
                scope.launch { settingsManager.updateSeparateDishesAndDrinks(it) }
            }

            Text(stringResource(R.string.language), style = MaterialTheme.typography.titleMedium)
            // Each pair holds a saved language code and its label resource. Only the row whose
            // code equals settings.languageCode is selected, so any other stored code leaves both
            // rows unselected.
            listOf("ru" to R.string.russian, "en" to R.string.english).forEach { (code, label) ->
                val onSelect: () -> Unit = {
                    scope.launch {
                        // The code is saved first, so MainActivity.attachBaseContext reads it when
                        // the recreated activity attaches.
                        settingsManager.updateLanguageCode(code)
                        // If no Activity is found, the code is still saved but nothing is
                        // recreated.
                        context.findActivity()?.recreate()
                    }
                }
                // The whole row is the click target and carries the RadioButton role for
                // accessibility, which is why the RadioButton below has onClick = null.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = settings.languageCode == code, onClick = onSelect, role = Role.RadioButton),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = settings.languageCode == code, onClick = null)
                    Text(stringResource(label), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/**
 * The title sits over an optional smaller description and takes all the width the Switch leaves.
 * The Switch shows only what checked says and passes each toggle to onCheckedChange.
 */
@Composable
private fun SettingsSwitchRow(title: String, description: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * LocalContext may be a ContextWrapper around the activity, so wrappers are unwrapped until one is
 * found.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
