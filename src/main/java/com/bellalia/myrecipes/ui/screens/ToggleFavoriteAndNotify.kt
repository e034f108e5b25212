/*
 * Flips a recipe's favorite state by its id, then calls the callback only after the suspending
 * toggle returns.
 */
package com.bellalia.myrecipes.ui.screens

import com.bellalia.myrecipes.data.FavoritesManager
import com.bellalia.myrecipes.data.Recipe

suspend fun toggleFavoriteAndNotify(
    favoritesManager: FavoritesManager,
    recipe: Recipe,
    onFavoriteToggle: () -> Unit
) {
    favoritesManager.toggleFavorite(recipe.id)
    onFavoriteToggle()
}
