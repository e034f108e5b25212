/*
 * Shows the recipes whose ids are in the favourites set. FavoritesManager's flow supplies the ids
 * and UserRecipesManager's flow supplies the user's own recipes. On every recomposition the screen
 * matches these against RecipeRepository's list and shows either a hint or a lazy column of
 * RecipeCards, where a tap calls onRecipeClick.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.FavoritesManager
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.RecipeRepository
import com.bellalia.myrecipes.data.UserRecipesManager

@Composable
fun FavoritesScreen(
    onRecipeClick: (Recipe) -> Unit,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one instance of each manager across recompositions, so the flows they expose
    // are collected only once.
    val favoritesManager = remember { FavoritesManager(context) }
    val userRecipesManager = remember { UserRecipesManager(context) }
    // The initial empty set means the no-favourites hint can flash briefly before the stored ids
    // arrive.
    val favoriteIds by favoritesManager.favoritesFlow.collectAsState(initial = emptySet())
    val userRecipes by userRecipesManager.userRecipesFlow.collectAsState(initial = emptyList())
    // Favourites hold only ids, so they are looked up among the local, server and user recipes;
    // the card's heart removes one, and the flow drops it from this list.
    val favoriteRecipes = (RecipeRepository.getAllRecipes() + userRecipes).filter { it.id in favoriteIds }

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.favorite_recipes), onBackClick)
        }
    ) { paddingValues ->
        if (favoriteRecipes.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = stringResource(R.string.no_favorites), style = MaterialTheme.typography.titleMedium)
                Text(
                    text = stringResource(R.string.add_to_favorites_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The order follows the repository list and then the user recipes, not the order
                // in which favourites were added.
                items(favoriteRecipes) { recipe ->
                    RecipeCard(recipe = recipe, onRecipeClick = onRecipeClick)
                }
            }
        }
    }
}
