/*
 * Picks one full screen to show from a set of remembered flags and passes each screen callbacks
 * that change those flags. Screens rank in the order of the branches below, so a higher flag hides
 * any lower one that is still set. Picking a recipe on a list screen clears that screen's flag and
 * stores the recipe, so the detail screen shows next. Back from the detail screen clears the
 * recipe and returns to the main recipes screen, not to the list.
 */
package com.bellalia.myrecipes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.ui.screens.AllRecipesScreen
import com.bellalia.myrecipes.ui.screens.CookingHistoryScreen
import com.bellalia.myrecipes.ui.screens.FavoritesScreen
import com.bellalia.myrecipes.ui.screens.FilterState
import com.bellalia.myrecipes.ui.screens.MyRecipesScreen
import com.bellalia.myrecipes.ui.screens.PopularRecipesScreen
import com.bellalia.myrecipes.ui.screens.ProfileScreen
import com.bellalia.myrecipes.ui.screens.RecipeDetailScreen
import com.bellalia.myrecipes.ui.screens.RecipesScreen
import com.bellalia.myrecipes.ui.screens.SettingsScreen

/**
 * The state lives in plain remember, so it lasts only as long as this composition and is not saved
 * across recreation.
 */
internal val AppNavigation: @Composable () -> Unit = {
    var selectedRecipe by remember { mutableStateOf<Recipe?>(null) }
    var showPopularRecipes by remember { mutableStateOf(false) }
    var showAllRecipes by remember { mutableStateOf<FilterState?>(null) }
    var showProfile by remember { mutableStateOf(false) }
    var showFavorites by remember { mutableStateOf(false) }
    var showMyRecipes by remember { mutableStateOf(false) }
    var showCookingHistory by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    // The first active flag decides which screen is shown; otherwise the main recipes screen.
    when {
        // Back clears only this flag; after a hand-off from profile, every other flag is already
        // false, so the main screen shows.
        showSettings -> {
            SettingsScreen(
                onBackClick = { showSettings = false }
            )
        }
        // Clearing this flag alongside setting the recipe lets the when fall through to the detail
        // branch, because no higher-ranked flag is set.
        showCookingHistory -> {
            CookingHistoryScreen(
                onRecipeClick = { recipe: Recipe ->
                    selectedRecipe = recipe
                    showCookingHistory = false
                },
                onBackClick = { showCookingHistory = false }
            )
        }
        showMyRecipes -> {
            MyRecipesScreen(
                onRecipeClick = { recipe: Recipe ->
                    selectedRecipe = recipe
                    showMyRecipes = false
                },
                onBackClick = { showMyRecipes = false }
            )
        }
        showFavorites -> {
            FavoritesScreen(
                onRecipeClick = { recipe: Recipe ->
                    selectedRecipe = recipe
                    showFavorites = false
                },
                onBackClick = { showFavorites = false }
            )
        }
        // Each hand-off clears the profile flag first; the target would show anyway because it
        // ranks higher, but back from it would then land on profile instead of the main screen.
        showProfile -> {
            ProfileScreen(
                onBackClick = { showProfile = false },
                onFavoritesClick = {
                    showProfile = false
                    showFavorites = true
                },
                onMyRecipesClick = {
                    showProfile = false
                    showMyRecipes = true
                },
                onCookingHistoryClick = {
                    showProfile = false
                    showCookingHistory = true
                },
                onSettingsClick = {
                    showProfile = false
                    showSettings = true
                }
            )
        }
        // The nullable FilterState acts as both the flag and the filters passed in. The !! is
        // needed because Kotlin cannot smart-cast a delegated var, though the branch has already
        // checked it for null.
        showAllRecipes != null -> {
            AllRecipesScreen(
                filterState = showAllRecipes!!,
                onRecipeClick = { recipe: Recipe ->
                    selectedRecipe = recipe
                    showAllRecipes = null
                },
                onBackClick = { showAllRecipes = null }
            )
        }
        showPopularRecipes -> {
            PopularRecipesScreen(
                onRecipeClick = { recipe: Recipe ->
                    selectedRecipe = recipe
                    showPopularRecipes = false
                },
                onBackClick = { showPopularRecipes = false }
            )
        }
        // Checked after every list flag, so this branch is reached only once all of them are
        // cleared.
        selectedRecipe != null -> {
            RecipeDetailScreen(
                recipe = selectedRecipe!!,
                onBackClick = { selectedRecipe = null }
            )
        }
        else -> {
            // No flag is set when this runs, so each callback only needs to set one.
            RecipesScreen(
                onFindRecipesClick = { filterState: FilterState -> showAllRecipes = filterState },
                onPopularRecipesClick = { showPopularRecipes = true },
                onFavoritesClick = { showFavorites = true },
                onMyRecipesClick = { showMyRecipes = true },
                onCookingHistoryClick = { showCookingHistory = true },
                onProfileClick = { showProfile = true }
            )
        }
    }
}
