/*
 * Shows an add icon only while the ingredient input has text. A tap moves the new words into the
 * shown list, saves them to history in the background and clears the input.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bellalia.myrecipes.data.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AddIngredientButton(
    scope: CoroutineScope,
    settingsManager: SettingsManager,
    ingredientsInput: MutableState<String>,
    ingredientsList: MutableState<List<String>>
) {
    // With empty input nothing is composed, so the button vanishes once the input is cleared.
    if (ingredientsInput.value.isNotEmpty()) {
        // Splits on single spaces and drops empty pieces, those already listed and repeats. Example:
        // "egg milk egg milk" with egg listed adds milk once.
        IconButton(
            onClick = {
                val newIngredients = ingredientsInput.value
                    .split(" ")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .filter { !ingredientsList.value.contains(it) }
                    .distinct()
                
                if (newIngredients.isNotEmpty()) {
                    // A new list is assigned instead of changing the old one, so the MutableState
                    // sees a change and recomposes.
                    ingredientsList.value = ingredientsList.value + newIngredients
                    
                    // Saving to history runs in the caller's scope, so the list update and the
                    // clearing do not wait for it.
                    scope.launch {
                        addIngredientsToHistory(settingsManager, newIngredients)
                    }
                    
                    // The input is only cleared when something was added, so input made only of
                    // duplicates stays in the field.
                    ingredientsInput.value = ""
                }
            }
        ) {
            Icon(Icons.Default.Add, contentDescription = "Добавить")
        }
    }
}
