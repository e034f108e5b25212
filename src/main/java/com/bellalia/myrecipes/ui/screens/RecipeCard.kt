/*
 * Draws recipe cards and the scrolling lists built from them. Each card reads the language from
 * SettingsManager to show the recipe's name through translateText. It reads the favourite ids from
 * FavoritesManager to fill its heart, and its heart button hands the change to
 * toggleFavoriteAndNotify on a coroutine. The list reads the same settings to decide whether to
 * split recipes into a dishes group and a drinks group.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.FavoritesManager
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.RecipeCategory
import com.bellalia.myrecipes.data.Settings
import com.bellalia.myrecipes.data.SettingsManager
import com.bellalia.myrecipes.utils.translateText
import kotlinx.coroutines.launch

/**
 * The card of every recipe list: tapping it opens the recipe, the heart toggles the favourite, and
 * `actions` (such as a delete button) follow the heart.
 */
@Composable
fun RecipeCard(
    recipe: Recipe,
    onRecipeClick: (Recipe) -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each card builds its own managers and collectors. remember without a key keeps them for as
    // long as the card stays in composition.
    val settingsManager = remember { SettingsManager(context) }
    val favoritesManager = remember { FavoritesManager(context) }
    // Before the first emissions, the name is translated with the default Settings language and no
    // heart is filled.
    val settings by settingsManager.settingsFlow.collectAsState(initial = Settings())
    val favoriteIds by favoritesManager.favoritesFlow.collectAsState(initial = emptySet())

    Card(
        onClick = { onRecipeClick(recipe) },
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = translateText(recipe.name, settings.languageCode),
                    style = MaterialTheme.typography.titleMedium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.primaryContainer
                    ) {
                        RecipeCategoryLabel(recipe)
                    }
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        RecipeCuisineLabel(recipe)
                    }
                }
                Text(
                    text = stringResource(R.string.time, recipe.cookingTime),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The heart follows favoriteIds, not local state, so it flips only after the
            // favourites flow emits the new set. The launch is cancelled if the card leaves
            // composition.
            IconButton(
                onClick = { scope.launch { toggleFavoriteAndNotify(favoritesManager, recipe) {} } }
            ) {
                FavoriteIcon(isFavorite = recipe.id in favoriteIds)
            }
            // actions come last in the row, after the heart. They run in RowScope, so they can use
            // row modifiers such as weight or align.
            actions()
        }
    }
}

/**
 * A list of recipe cards; with `separateDishesAndDrinks` on, dishes and drinks stand under their own
 * headers (a header only for a non-empty group).
 */
@Composable
fun RecipeList(
    recipes: List<Recipe>,
    onRecipeClick: (Recipe) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    // Until settings load, the default Settings decides the layout. If its separateDishesAndDrinks
    // differs from the stored value, the list switches layout once the flow emits.
    val settings by settingsManager.settingsFlow.collectAsState(initial = Settings())

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (settings.separateDishesAndDrinks) {
            // partition puts the matching recipes first, so drinks gets the DRINKS recipes and
            // dishes gets every other category. Example: [soup, tea, pie] with only tea in DRINKS
            // gives drinks = [tea] and dishes = [soup, pie].
            val (drinks, dishes) = recipes.partition { it.category == RecipeCategory.DRINKS }
            // Dishes are always listed before drinks, whatever the input order; within each group,
            // recipes keep their order from the recipes list.
            listOf(R.string.dishes to dishes, R.string.drinks to drinks).forEach { (title, group) ->
                if (group.isNotEmpty()) {
                    item {
                        Text(
                            text = stringResource(title),
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(vertical = 4.dp)
                        )
                    }
                    items(group) { recipe -> RecipeCard(recipe, onRecipeClick) }
                }
            }
        } else {
            // Items carry no key, so cards are matched by position when the list changes.
            items(recipes) { recipe -> RecipeCard(recipe, onRecipeClick) }
        }
    }
}
