/*
 * Shows the recipes found for the FilterState chosen on the main screen. For each filter it first
 * shows a spinner and runs one search through RecipeRepository: by ingredients when any were
 * added, otherwise by the text query. It then narrows the results by category and cuisine on the
 * device and shows either a count above the list or a no-recipes message. While
 * GeminiApiErrorManager's hasError flag is true, an error dialog is drawn over the screen, and
 * dismissing it clears the flag.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.Cuisine
import com.bellalia.myrecipes.data.GeminiApiErrorManager
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.RecipeRepository
import com.bellalia.myrecipes.ui.components.GeminiApiErrorDialog

@Composable
fun AllRecipesScreen(
    filterState: FilterState,
    onRecipeClick: (Recipe) -> Unit,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val hasGeminiError by GeminiApiErrorManager.hasError.collectAsState()
    // Both values are keyed on filterState, so a new filter resets the list to empty and brings
    // the spinner back before its own search ends.
    var recipes by remember(filterState) { mutableStateOf<List<Recipe>>(emptyList()) }
    var isLoading by remember(filterState) { mutableStateOf(true) }

    // Restarts for each new filterState and cancels the search still running. If the screen leaves
    // composition first, that search is cancelled and its results are never shown.
    LaunchedEffect(filterState) {
        // Added ingredients take the place of the text query.
        val found = if (filterState.ingredients.isNotEmpty()) {
            RecipeRepository.searchRecipesByIngredients(filterState.ingredients, context)
        } else {
            RecipeRepository.searchRecipes(filterState.searchQuery, context)
        }
        // A null category and Cuisine.ALL each mean no limit. For example, a null category with
        // one chosen cuisine keeps every found recipe of that cuisine, whatever its category.
        recipes = found.filter { recipe ->
            (filterState.selectedCategory == null || recipe.category == filterState.selectedCategory) &&
                (filterState.selectedCuisine == Cuisine.ALL || recipe.cuisine == filterState.selectedCuisine)
        }
        isLoading = false
    }

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.recipes), onBackClick)
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // Loading is checked first, so the no-recipes text appears only after a search has
            // finished with nothing left.
            when {
                isLoading -> CircularProgressIndicator()
                recipes.isEmpty() -> Text(
                    text = stringResource(R.string.no_recipes_found),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> Column(modifier = Modifier.fillMaxSize()) {
                    Text(
                        text = stringResource(R.string.recipes_count, recipes.size),
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // weight(1f) gives the list all the height left under the count text.
                    RecipeList(recipes, onRecipeClick, Modifier.weight(1f))
                }
            }
        }
    }

    if (hasGeminiError) {
        GeminiApiErrorDialog(onDismiss = { GeminiApiErrorManager.clearError() })
    }
}
