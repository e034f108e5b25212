/*
 * Sets an ingredient's checked flag on the shopping list held by SettingsManager. When the
 * caller's map has no entry for the ingredient, it is added first, and only then updated.
 */
package com.bellalia.myrecipes.ui.screens

import com.bellalia.myrecipes.data.SettingsManager

class ShoppingListUpdate(
    private val shoppingMap: Map<String, Boolean>,
    private val ingredientName: String,
    private val settingsManager: SettingsManager,
    private val checked: Boolean
) {
    suspend fun run() {
        if (!shoppingMap.containsKey(ingredientName)) {
            settingsManager.addToShoppingList(listOf(ingredientName))
        }
        settingsManager.updateShoppingListItem(ingredientName, checked)
    }
}
