/*
 * Shows one recipe. Ingredient weights are rescaled to a servings count the user picks, and each
 * ingredient's purchase state is looked up by name from the shopping list. All of this state is
 * built in RecipeDetailScreen inside remember blocks keyed on their inputs. It is then passed,
 * with the mutable holders themselves, to a content composable inside a Scaffold whose top bar
 * shows a translated title. NutritionRow, ShareDialog and ShareOptionButton are small building
 * blocks, and the share dialog only forwards each button press to a callback from its caller.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.CookingHistoryManager
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.SettingsManager
import com.bellalia.myrecipes.utils.translateText

/**
 * Both managers are created once per composition through remember. The ratio, scaled ingredients
 * and purchase map recompute only when their keys change, so typing in the servings field does not
 * remap ingredients until userServings itself changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipeDetailScreen(
    recipe: Recipe,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    val cookingHistoryManager = remember { CookingHistoryManager(context) }
    // Until the flow emits, a default Settings() is used, so the first frame uses its default
    // language code.
    val settings = settingsManager.settingsFlow.collectAsState(initial = com.bellalia.myrecipes.data.Settings())
    // While the list is still empty, shoppingListMap is empty too, so no ingredient shows as
    // purchased.
    val shoppingListState by settingsManager.shoppingListFlow.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val isShoppingListMode = remember { mutableStateOf(false) }
    
    // Состояние для диалога "Поделиться"
    val showShareDialog = remember { mutableStateOf(false) }

    // Пользовательский множитель порций
    val userServings = remember { mutableStateOf(recipe.servings) }
    // The text is held separately from the number, so the field can hold input that is not a valid
    // count.
    val servingsInputText = remember { mutableStateOf(recipe.servings.toString()) }
    
    // Синхронизируем текстовое поле с userServings
    LaunchedEffect(userServings.value) {
        // Whenever userServings changes, the field is rewritten with its canonical form, e.g. 6
        // becomes "6".
        servingsInputText.value = userServings.value.toString()
    }
    
    // Автоматический пересчет веса на основе базового количества порций
    val servingsRatio = remember(userServings.value, recipe.servings) {
        // Example: a recipe for 4 servings with 6 chosen gives 6 / 4 = 1.5. A base of zero or less
        // would divide badly, so it falls back to 1.0 and weights stay as stored.
        if (recipe.servings > 0) userServings.value.toDouble() / recipe.servings.toDouble() else 1.0
    }
    
    // Пересчитанные ингредиенты
    val adjustedIngredients = remember(recipe.ingredients, servingsRatio) {
        recipe.ingredients.map { ingredient ->
            if (ingredient.weight > 0) {
                // With ratio 1.5, 200 g becomes 300.0 g; copy keeps every other field of the
                // ingredient.
                ingredient.copy(weight = ingredient.weight * servingsRatio)
            } else {
                // Ingredients with weight 0 or less are passed through unscaled.
                ingredient
            }
        }
    }
    
    val shoppingListMap = remember(shoppingListState) {
        // associate keeps the last entry for a repeated name, so duplicate shopping items collapse
        // to whichever comes last.
        shoppingListState.associate { it.name to it.isPurchased }
    }

    val snackbarHostState = remember { SnackbarHostState() }

    Scaffold(
        topBar = {
            val baseName = recipe.name
            val languageCode = settings.value.languageCode
            var translatedName by remember(baseName, languageCode) { mutableStateOf(translateText(recipe.name, settings.value.languageCode)) }
            LaunchedEffect(baseName, languageCode) {
                // The effect's result replaces the title only when it is not blank; otherwise the
                // synchronous translation stays. It reads settings.value as it is when the effect
                // launches.
                translatedName = translateRecipeName(recipe, context, settings.value).ifBlank { translatedName }
            }
            TopAppBar(
                title = { 
                    TopBarTitle(translatedName)
                },
                navigationIcon = { TopBarNavigation(onBackClick) },
                actions = { TopBarActions(onShareClick = { showShareDialog.value = true }) }
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { paddingValues ->
        // БЖУ на порцию из исходного nutritionPerPortion. A portion keeps its size when the number
        // of servings changes, so each nutrient stays as stored: 250 kcal per portion for 4
        // servings is still 250 kcal per portion for 6.
        RecipeDetailScreenPaddingContent(
            context, recipe, settings, scope, cookingHistoryManager, snackbarHostState, userServings,
            servingsInputText, settingsManager, isShoppingListMode, adjustedIngredients, shoppingListMap,
            recipe.nutritionPerPortion, showShareDialog
        )(paddingValues)
    }
}



@Composable
fun NutritionRow(label: String, value: String) {
    // The label sits on the left and the value on the right. Top alignment keeps the value level
    // with the label's first line if the label wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
        // The value's colour is fixed to black, while the label takes the theme's default text
        // colour.
        Text(text = value, color = Color.Black, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun ShareDialog(
    onDismiss: () -> Unit,
    onShareWhatsApp: () -> Unit,
    onShareTelegram: () -> Unit,
    onShareVK: () -> Unit,
    onShareOdnoklassniki: () -> Unit,
    onShareFacebook: () -> Unit,
    onShareOther: () -> Unit
) {
    // Tapping outside, pressing back or pressing the dismiss button all call onDismiss. Choosing a
    // share option calls only that option's callback, so closing the dialog is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = Color.Black)
            ) { ShareDialogDismissLabel() }
        },
        title = {
            ShareDialogTitle()
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Some platform labels are literal strings, while VK, Odnoklassniki and the
                // generic option come from string resources.
                ShareOptionButton("WhatsApp") { onShareWhatsApp() }
                ShareOptionButton("Telegram") { onShareTelegram() }
                ShareOptionButton(stringResource(id = R.string.vk)) { onShareVK() }
                ShareOptionButton(stringResource(id = R.string.odnoklassniki)) { onShareOdnoklassniki() }
                ShareOptionButton("Facebook") { onShareFacebook() }
                ShareOptionButton(stringResource(id = R.string.other_app)) { onShareOther() }
            }
        }
    )
}

@Composable
private fun ShareOptionButton(
    text: String,
    onClick: () -> Unit
) {
    // Each option fills the dialog width on a primaryContainer background, with black text set
    // both in the colours and on the Text.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = Color.Black
        )
    ) {
        Text(text = text, color = Color.Black)
    }
}
