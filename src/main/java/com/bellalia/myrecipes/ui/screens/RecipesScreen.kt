/*
 * Builds the home screen, where the user sets up a search and reaches the recipe sections. The
 * free-text query, ingredient list, category and cuisine live in this screen's state and are
 * packed into a FilterState only when the show-recipes button is tapped. Ingredient history and
 * the saved cuisine come from SettingsManager flows; clearing the history or picking a cuisine
 * writes back through it. On entering composition the screen asks RecipeRepository to load server
 * recipes if they are not loaded yet, and it shows GeminiApiErrorDialog while
 * GeminiApiErrorManager reports an error.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.Cuisine
import com.bellalia.myrecipes.data.GeminiApiErrorManager
import com.bellalia.myrecipes.data.RecipeCategory
import com.bellalia.myrecipes.data.RecipeRepository
import com.bellalia.myrecipes.data.Settings
import com.bellalia.myrecipes.data.SettingsManager
import com.bellalia.myrecipes.ui.components.GeminiApiErrorDialog
import com.bellalia.myrecipes.utils.getLocalizedDisplayName
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun RecipesScreen(
    onFindRecipesClick: (FilterState) -> Unit,
    onPopularRecipesClick: () -> Unit,
    onFavoritesClick: () -> Unit,
    onMyRecipesClick: () -> Unit,
    onCookingHistoryClick: () -> Unit,
    onProfileClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember with no key keeps one SettingsManager for the screen. Both flows below, the history
    // clearing and the cuisine writes all go through it.
    val settingsManager = remember { SettingsManager(context) }
    val settings by settingsManager.settingsFlow.collectAsState(initial = Settings())
    val ingredientsHistory by settingsManager.ingredientsHistoryFlow.collectAsState(initial = emptyList())
    // collectAsState without an initial value only works on a StateFlow, so the current error
    // state is read at once.
    val hasGeminiError by GeminiApiErrorManager.hasError.collectAsState()

    // These three are MutableState holders rather than delegates because some of them are passed
    // whole to ClearSearchButton and AddIngredientButton. Plain remember keeps them only while the
    // screen stays in composition, so they are lost if it is recreated.
    val searchQuery = remember { mutableStateOf("") }
    val ingredientsInput = remember { mutableStateOf("") }
    val ingredientsList = remember { mutableStateOf(listOf<String>()) }
    // null means no category is selected, and it is passed to FilterState as is.
    var selectedCategory by remember { mutableStateOf<RecipeCategory?>(null) }
    // A tapped cuisine shows at once; until then the saved one applies.
    var chosenCuisine by remember { mutableStateOf<Cuisine?>(null) }
    // Example: with saved cuisine A and no tap yet, A is highlighted. After tapping B, B stays
    // highlighted even if the saved value later changes, because chosenCuisine is never reset
    // here.
    val selectedCuisine = chosenCuisine ?: settings.selectedCuisine

    // With Unit as the key, this runs once each time the screen enters composition. The loaded
    // check skips a second load on later visits, and leaving the screen cancels the effect's
    // coroutine.
    LaunchedEffect(Unit) {
        if (!RecipeRepository.areServerRecipesLoaded()) RecipeRepository.loadRecipesFromServer(context)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = onProfileClick) {
                        // The profile icon is labelled for screen readers and only calls
                        // onProfileClick.
                        Icon(Icons.Default.Person, contentDescription = stringResource(R.string.profile))
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Typing only updates searchQuery; nothing is searched until the show-recipes button
            // is tapped.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.search_placeholder)) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = { ClearSearchButton(searchQuery) },
                singleLine = true
            )

            MainSectionTitle(stringResource(R.string.search_by_ingredients))
            // This field never changes ingredientsList itself; its text reaches
            // AddIngredientButton only through the ingredientsInput holder.
            OutlinedTextField(
                value = ingredientsInput.value,
                onValueChange = { ingredientsInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.enter_ingredients_placeholder)) },
                trailingIcon = { AddIngredientButton(scope, settingsManager, ingredientsInput, ingredientsList) },
                singleLine = true
            )
            if (ingredientsList.value.isNotEmpty()) {
                // Tapping an added ingredient removes it.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Removal uses list minus element, which drops only the first equal entry.
                    ingredientsList.value.forEach { ingredient ->
                        FilterChip(
                            selected = true,
                            onClick = { ingredientsList.value = ingredientsList.value - ingredient },
                            label = { Text(ingredient) },
                            trailingIcon = {
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = stringResource(R.string.remove),
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        )
                    }
                }
            }
            // The history block and its clear-all button are hidden while the saved history is
            // empty.
            if (ingredientsHistory.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.ingredients_history),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // This clears only the saved history; ingredients already in ingredientsList
                    // stay.
                    TextButton(onClick = { scope.launch { settingsManager.clearIngredientsHistory() } }) {
                        Text(stringResource(R.string.clear_all))
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a history chip appends it once; an ingredient already in the list is
                    // not added again.
                    ingredientsHistory.forEach { ingredient ->
                        AssistChip(
                            onClick = {
                                if (ingredient !in ingredientsList.value) {
                                    ingredientsList.value = ingredientsList.value + ingredient
                                }
                            },
                            label = { Text(ingredient) }
                        )
                    }
                }
            }

            MainSectionTitle(stringResource(R.string.categories))
            // FlowRow wraps the chips onto new lines when they do not fit the width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per RecipeCategory entry, in declaration order, and at most
                // one is selected at a time.
                RecipeCategory.entries.forEach { category ->
                    FilterChip(
                        selected = selectedCategory == category,
                        // Tapping the selected category again clears the choice.
                        onClick = { selectedCategory = if (selectedCategory == category) null else category },
                        label = { Text(category.getLocalizedDisplayName()) }
                    )
                }
            }

            MainSectionTitle(stringResource(R.string.cuisine_nationality))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Unlike a category, a selected cuisine stays selected when tapped again. Each tap
                // also saves the cuisine through settingsManager, so it becomes the fallback the
                // next time the screen is composed.
                Cuisine.entries.forEach { cuisine ->
                    FilterChip(
                        selected = selectedCuisine == cuisine,
                        onClick = {
                            chosenCuisine = cuisine
                            scope.launch { settingsManager.updateSelectedCuisine(cuisine) }
                        },
                        label = { Text(cuisine.getLocalizedDisplayName()) }
                    )
                }
            }

            // The filter is built from the values at tap time: the query untrimmed and the
            // effective cuisine, whether tapped or saved.
            Button(
                onClick = {
                    onFindRecipesClick(
                        FilterState(searchQuery.value, selectedCategory, selectedCuisine, ingredientsList.value)
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.show_recipes))
            }

            MainSectionTitle(stringResource(R.string.sections))
            // Each section card only forwards its tap to the matching callback.
            MainSectionCard(
                icon = Icons.Default.Star,
                title = stringResource(R.string.popular_recipes),
                description = stringResource(R.string.popular_recipes_desc),
                onClick = onPopularRecipesClick
            )
            MainSectionCard(
                icon = Icons.Default.Favorite,
                title = stringResource(R.string.favorite_recipes),
                description = stringResource(R.string.favorite_recipes_desc),
                onClick = onFavoritesClick
            )
            MainSectionCard(
                icon = Icons.Default.Restaurant,
                title = stringResource(R.string.my_recipes),
                description = stringResource(R.string.my_recipes_desc),
                onClick = onMyRecipesClick
            )
            MainSectionCard(
                icon = Icons.Default.History,
                title = stringResource(R.string.cooking_history),
                description = stringResource(R.string.cooking_history_desc),
                onClick = onCookingHistoryClick
            )
        }
    }

    // The dialog shows over the screen while hasError is true. Dismissing it asks
    // GeminiApiErrorManager to clear the error, and the dialog closes once hasError turns false.
    if (hasGeminiError) {
        GeminiApiErrorDialog(onDismiss = { GeminiApiErrorManager.clearError() })
    }
}

@Composable
private fun MainSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary
    )
}

/**
 * A tappable card on primaryContainer; the icon and both texts use onPrimaryContainer so they
 * contrast with it. The icon has no content description because the title names the card.
 */
@Composable
private fun MainSectionCard(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
    }
}
