/*
 * Lists the user's cooking history: a statistics card with the number of entries, then either an
 * empty hint or a clear-all button with one card per entry. Entries come from
 * CookingHistoryManager's flow and carry a recipe id and a time. Each entry is matched against
 * RecipeRepository's recipes plus the user's own recipes from UserRecipesManager, so a name and a
 * tap appear only when that id is found. Clearing and single removals run in the screen's
 * coroutine scope and reach the list back through the flow; local state is never edited.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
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
import com.bellalia.myrecipes.data.CookingHistoryManager
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.RecipeRepository
import com.bellalia.myrecipes.data.UserRecipesManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun CookingHistoryScreen(
    onRecipeClick: (Recipe) -> Unit,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one manager for each screen visit, so the flows collected below are not
    // rebuilt on every recomposition.
    val cookingHistoryManager = remember { CookingHistoryManager(context) }
    val userRecipesManager = remember { UserRecipesManager(context) }
    // The flow already sorts the entries newest first.
    val entries by cookingHistoryManager.cookingHistoryFlow.collectAsState(initial = emptyList())
    // Both lists start empty. If entries arrive before the user recipes, entries for user recipes
    // briefly show without a name and cannot be opened.
    val userRecipes by userRecipesManager.userRecipesFlow.collectAsState(initial = emptyList())
    // Tied to this composition: leaving the screen cancels any clear or removal that is still
    // running.
    val scope = rememberCoroutineScope()
    // Day, month and year, then 24-hour hours and minutes, in the device locale. It is remembered
    // so the formatter is built only once per visit.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
    // Rebuilt on every recomposition. Since find returns the first match, an id found in both
    // lists resolves to the repository recipe, not the user one.
    val allRecipes = RecipeRepository.getAllRecipes() + userRecipes

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.cooking_history_title), onBackClick)
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(text = stringResource(R.string.statistics), style = MaterialTheme.typography.titleMedium)
                        // Counts entries, not distinct recipes: two entries with the same recipe
                        // id count as two, and entries whose recipe is unknown count as well.
                        Text(text = stringResource(R.string.total_cooked, entries.size), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // When the history is empty, the clear button is left out, so it only appears when
            // there is something to clear.
            if (entries.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = stringResource(R.string.cooking_history_empty), style = MaterialTheme.typography.titleMedium)
                        Text(
                            text = stringResource(R.string.mark_cooked_hint),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            } else {
                item {
                    OutlinedButton(
                        onClick = { scope.launch { cookingHistoryManager.clearCookingHistory() } },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.clear_history))
                    }
                }
                // No key is given, so rows are tracked by position; removing an entry shifts the
                // rows below it.
                items(entries) { entry ->
                    // An entry whose recipe is no longer known (e.g. a deleted user recipe) stays
                    // listed, counted and removable, without a name and without opening.
                    val recipe = allRecipes.find { it.id == entry.recipeId }
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = recipe != null) { recipe?.let(onRecipeClick) }
                    ) {
                        Row(
                            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                if (recipe != null) {
                                    Text(text = recipe.name, style = MaterialTheme.typography.titleMedium)
                                }
                                Text(
                                    text = stringResource(R.string.cooked_at, dateFormat.format(entry.date)),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            IconButton(
                                onClick = {
                                    scope.launch { cookingHistoryManager.removeCookingHistory(entry.recipeId, entry.cookedAt) }
                                }
                            ) {
                                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.remove_from_history))
                            }
                        }
                    }
                }
            }
        }
    }
}
