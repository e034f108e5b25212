/*
 * Renders a recipe's ingredients as one row each inside a padded column, with each text translated
 * using the language code from the settings state. When shopping-list mode is on, each row gets a
 * checkbox whose value is looked up in the shopping map by ingredient name. Toggling the checkbox
 * launches a coroutine on the given scope that passes the new value to ShoppingListUpdate together
 * with the settings manager. Checked rows in that mode are drawn in a dimmed color.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bellalia.myrecipes.data.Ingredient
import com.bellalia.myrecipes.data.Settings
import com.bellalia.myrecipes.data.SettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecipeDetailColumnContent(
    private val adjustedIngredients: List<Ingredient>,
    private val shoppingMap: Map<String, Boolean>,
    private val scope: CoroutineScope,
    private val settingsManager: SettingsManager,
    private val isShoppingListMode: MutableState<Boolean>,
    private val settings: State<Settings>
) {
    @Composable
    fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            adjustedIngredients.forEach { ingredient ->
                val checked = shoppingMap[ingredient.name] ?: false
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isShoppingListMode.value) {
                        // The checkbox never flips on its own, because its value is read from
                        // shoppingMap. It shows the new state only after a new map arrives. The
                        // remembered callback is rebuilt when the scope, map, name or manager
                        // changes, so it never writes from an outdated map.
                        Checkbox(
                            checked = checked,
                            onCheckedChange = remember(scope, shoppingMap, ingredient.name, settingsManager) {
                                { newChecked: Boolean ->
                                    // Persist the new checked state of this ingredient in the shopping list
                                    scope.launch {
                                        // Only this ingredient's flag is saved; every other entry
                                        // of the list stays as it is.
                                        ShoppingListUpdate(shoppingMap, ingredient.name, settingsManager, newChecked).run()
                                    }
                                }
                            }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    val text = ingredient.getTranslatedDisplayString(settings.value.languageCode)
                    // Dimming needs both the mode and the checked flag, so leaving shopping mode
                    // restores the normal color even for checked items.
                    val chosenColor = if (isShoppingListMode.value && checked) {
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    }
                    // The weight makes the text fill the row width left after the optional
                    // checkbox and spacer.
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                        color = chosenColor
                    )
                }
            }
        }
    }
}
