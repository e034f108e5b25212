/*
 * Shows a top bar with a back button, a short hint line, and then either the popular recipes from
 * RecipeRepository or a not-found message when that list is empty. The list is read once, when the
 * screen enters composition. Taps on a recipe and on back go straight to the caller's callbacks.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.RecipeRepository

@Composable
fun PopularRecipesScreen(
    onRecipeClick: (Recipe) -> Unit,
    onBackClick: () -> Unit
) {
    // remember has no key, so the list is fetched once each time the screen enters composition and
    // recomposition never fetches it again. Later changes in the repository show only when the
    // screen is composed anew.
    val recipes = remember { RecipeRepository.getPopularRecipes() }

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.most_popular_recipes), onBackClick)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            Text(
                text = stringResource(R.string.choose_from_popular),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (recipes.isEmpty()) {
                Text(
                    text = stringResource(R.string.popular_recipes_not_found),
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // weight(1f) gives the list the height left below the hint, so the list scrolls
                // within that space.
                RecipeList(recipes, onRecipeClick, Modifier.weight(1f))
            }
        }
    }
}
