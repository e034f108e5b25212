/*
 * Suspending pass-through that hands newly added ingredient words to the settings manager's
 * history.
 */
package com.bellalia.myrecipes.ui.screens

import com.bellalia.myrecipes.data.SettingsManager

suspend fun addIngredientsToHistory(
    settingsManager: SettingsManager,
    newIngredients: List<String>
) {
    settingsManager.addToIngredientsHistory(newIngredients)
}
