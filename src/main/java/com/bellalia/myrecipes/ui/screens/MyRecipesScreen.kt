/*
 * Lists the user's own recipes and lets the user add and delete them. The list comes from
 * UserRecipesManager's flow. The add button opens AddRecipeDialog; its confirm builds a bare
 * Recipe, which this screen sends to AIService for an image and a video link before storing it and
 * closing the dialog. Additions and deletions run in the screen's coroutine scope and show up
 * through the flow, not through local state. The dialog keeps only its own field state and does
 * not touch storage.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.AIService
import com.bellalia.myrecipes.data.Cuisine
import com.bellalia.myrecipes.data.Ingredient
import com.bellalia.myrecipes.data.NutritionInfo
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.RecipeCategory
import com.bellalia.myrecipes.data.UserRecipesManager
import com.bellalia.myrecipes.utils.getLocalizedDisplayName
import kotlinx.coroutines.launch

@Composable
fun MyRecipesScreen(
    onRecipeClick: (Recipe) -> Unit,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one manager for the whole visit, so the collected flow is not recreated on
    // recomposition.
    val userRecipesManager = remember { UserRecipesManager(context) }
    val userRecipes by userRecipesManager.userRecipesFlow.collectAsState(initial = emptyList())
    // Both add and delete coroutines are cancelled if the screen leaves composition; an add
    // cancelled while it waits on AIService stores nothing, because storing comes after the call.
    val scope = rememberCoroutineScope()
    // When this flag is false, the dialog leaves composition, which throws away its remembered
    // fields.
    var showAddDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.my_recipes_title_screen), onBackClick)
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
                Text(
                    text = stringResource(R.string.my_recipes_desc_screen),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            item {
                Button(onClick = { showAddDialog = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.add_recipe))
                }
            }
            // The description and the add button stay above this text, so a new recipe can be
            // added from the empty state.
            if (userRecipes.isEmpty()) {
                item { Text(text = stringResource(R.string.no_added_recipes), style = MaterialTheme.typography.titleMedium) }
            } else {
                items(userRecipes) { recipe ->
                    RecipeCard(recipe = recipe, onRecipeClick = onRecipeClick) {
                        // Deletes by id only; the card disappears once the flow emits the shorter
                        // list.
                        IconButton(onClick = { scope.launch { userRecipesManager.deleteRecipe(recipe.id) } }) {
                            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.remove))
                        }
                    }
                }
            }
        }
    }

    if (showAddDialog) {
        AddRecipeDialog(
            onDismiss = { showAddDialog = false },
            onAdd = { recipe ->
                scope.launch {
                    // The image and video links come from AIService; the recipe's id is set by
                    // the manager's counter.
                    val aiService = AIService()
                    // Sends only the name, the ingredient names, the category and the cuisine. A
                    // null result leaves both links null, and the recipe is still stored.
                    val result = aiService.generateFullRecipeWithAI(
                        recipe.name, recipe.ingredients.map { it.name }, recipe.category, recipe.cuisine
                    )
                    // A new AIService is created for each add, so it is closed right after this
                    // single call.
                    aiService.close()
                    // copy keeps every field the dialog filled in and replaces only the two links.
                    userRecipesManager.addRecipe(recipe.copy(imageUri = result?.imageUrl, videoUrl = result?.videoUrl))
                    // Closed only after the recipe is stored, so the dialog stays up while the AI
                    // call runs.
                    showAddDialog = false
                }
            }
        )
    }
}

/** The add-recipe form; its fields start empty (time 30 min, 2 servings) each time it opens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddRecipeDialog(
    onDismiss: () -> Unit,
    onAdd: (Recipe) -> Unit
) {
    // Every field is held as text; numbers are parsed only when the confirm button is pressed.
    var name by remember { mutableStateOf("") }
    var ingredientsText by remember { mutableStateOf("") }
    var stepsText by remember { mutableStateOf("") }
    // Kept as text so the field can be empty while typing. An empty or unparsable value becomes 30
    // on confirm.
    var cookingTimeText by remember { mutableStateOf("30") }
    // Likewise, an empty value becomes 2 servings on confirm, while a typed 0 is kept as 0.
    var servingsText by remember { mutableStateOf("2") }
    // Both selections start at OTHER, so the recipe always has a category and a cuisine even when
    // no chip is tapped.
    var category by remember { mutableStateOf(RecipeCategory.OTHER) }
    var cuisine by remember { mutableStateOf(Cuisine.OTHER) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.add_recipe)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The confirm button stays disabled while this field is blank; the name is trimmed
                // when the recipe is built.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.name)) },
                    placeholder = { Text(stringResource(R.string.add_recipe_hint)) },
                    singleLine = true
                )
                // Comma-separated. For example, "flour, , eggs " becomes two ingredients, flour
                // and eggs, each with weight 0; blank pieces are dropped.
                OutlinedTextField(
                    value = ingredientsText,
                    onValueChange = { ingredientsText = it },
                    label = { Text(stringResource(R.string.ingredients)) }
                )
                // Each non-blank line becomes one trimmed step, so blank lines between steps are
                // skipped.
                OutlinedTextField(
                    value = stepsText,
                    onValueChange = { stepsText = it },
                    label = { Text(stringResource(R.string.cooking_method)) },
                    minLines = 3
                )
                // Non-digits are dropped on every change, so pasting "1h 20" leaves "120". A
                // number too large for Int fails toIntOrNull and falls back to 30.
                OutlinedTextField(
                    value = cookingTimeText,
                    onValueChange = { cookingTimeText = it.filter { c -> c.isDigit() } },
                    label = { Text(stringResource(R.string.cooking_time)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // Uses the same digit filter; an over-large number likewise falls back to 2.
                OutlinedTextField(
                    value = servingsText,
                    onValueChange = { servingsText = it.filter { c -> c.isDigit() } },
                    label = { Text(stringResource(R.string.servings)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Text(text = stringResource(R.string.categories), style = MaterialTheme.typography.titleSmall)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip for each category, in declaration order. Only one can be selected,
                    // because category holds a single value.
                    RecipeCategory.entries.forEach { option ->
                        FilterChip(
                            selected = category == option,
                            onClick = { category = option },
                            label = { Text(option.getLocalizedDisplayName()) }
                        )
                    }
                }
                Text(text = stringResource(R.string.cuisine_nationality), style = MaterialTheme.typography.titleSmall)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // ALL is a search filter, not a cuisine a recipe can have.
                    Cuisine.entries.filter { it != Cuisine.ALL }.forEach { option ->
                        FilterChip(
                            selected = cuisine == option,
                            onClick = { cuisine = option },
                            label = { Text(option.getLocalizedDisplayName()) }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // Ingredients carry only their names (weight 0 shows just the name); the
                    // nutrition is unknown, so it is zero.
                    onAdd(
                        Recipe(
                            id = 0,
                            name = name.trim(),
                            description = "",
                            ingredients = ingredientsText.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                                .map { Ingredient(it, 0.0) },
                            instructions = stepsText.lines().map { it.trim() }.filter { it.isNotEmpty() },
                            cookingTime = cookingTimeText.toIntOrNull() ?: 30,
                            servings = servingsText.toIntOrNull() ?: 2,
                            category = category,
                            cuisine = cuisine,
                            nutritionPer100g = NutritionInfo(0.0, 0.0, 0.0, 0.0),
                            nutritionPerPortion = NutritionInfo(0.0, 0.0, 0.0, 0.0)
                        )
                    )
                },
                enabled = name.isNotBlank()
            ) {
                // Confirm does not close the dialog itself; the onAdd caller decides when to close
                // it.
                Text(stringResource(R.string.add))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and tapping outside both call onDismiss, and whatever was typed is
                // discarded.
                Text(stringResource(R.string.cancel))
            }
        }
    )
}
