/*
 * Builds the parts of a recipe detail view and the suspend helpers behind its actions. The
 * composables take a recipe or state owned by the caller, and some read the language from
 * SettingsManager's flow to show the recipe name through translateText. The saving helpers each
 * make one call on a manager the caller passes in, and recordRecipeInHistory then shows a
 * snackbar. The servings stepper keeps no state of its own and edits the caller's count and field
 * text.
 */
package com.bellalia.myrecipes.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.CookingHistoryManager
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.Settings
import com.bellalia.myrecipes.data.SettingsManager
import com.bellalia.myrecipes.utils.TranslationService
import com.bellalia.myrecipes.utils.translateText

@Composable
fun TopBarTitle(title: String) {
    // One line with an ellipsis keeps a long recipe name from growing the top bar.
    Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
fun TopBarNavigation(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        // The auto-mirrored arrow flips for right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_button))
    }
}

@Composable
fun TopBarActions(onShareClick: () -> Unit) {
    IconButton(onClick = onShareClick) {
        Icon(Icons.Default.Share, contentDescription = stringResource(R.string.share))
    }
}

/**
 * "ru" keeps the stored name. Otherwise TranslationService is asked, and when it fails or gives
 * the name back unchanged, translateText answers from the cache or with the name itself.
 */
suspend fun translateRecipeName(recipe: Recipe, context: Context, settings: Settings): String {
    val languageCode = settings.languageCode
    if (languageCode == "ru") return recipe.name
    // Any exception becomes the untranslated name, which sends the call to the translateText
    // fallback instead of failing. Example: for name N and code "en", a service result M different
    // from N is returned; a result equal to N, or a throw, ends in translateText(N, "en").
    val translated = try {
        TranslationService.translate(recipe.name, languageCode)
    } catch (e: Exception) {
        recipe.name
    }
    return if (translated != recipe.name) translated else translateText(recipe.name, languageCode)
}

@Composable
fun RecipeTitleContent(recipe: Recipe) {
    val context = LocalContext.current
    val settingsManager = remember { SettingsManager(context) }
    // This reads .value directly instead of delegating, but the composable still recomposes when
    // the language changes. Until the first emission it uses the default Settings language.
    val languageCode = settingsManager.settingsFlow.collectAsState(initial = Settings()).value.languageCode
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = translateText(recipe.name, languageCode),
            style = MaterialTheme.typography.headlineSmall
        )
        // Each label draws on the container colour its text colour was chosen for.
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primaryContainer) {
                RecipeCategoryLabel(recipe)
            }
            Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
                RecipeCuisineLabel(recipe)
            }
        }
        // The label and the formatted time are separate strings joined here, so the ": " separator
        // is fixed in every language.
        Text(
            text = stringResource(R.string.cooking_time) + ": " + stringResource(R.string.time, recipe.cookingTime),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
fun VideoLinkContent() {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null, so screen readers skip the icon; the text beside it carries
        // the meaning.
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(text = stringResource(R.string.video_tutorial), style = MaterialTheme.typography.titleMedium)
            Text(text = stringResource(R.string.click_to_watch_video), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun ServingsContent(userServings: MutableState<Int>, servingsInputText: MutableState<String>) {
    // userServings is the count and servingsInputText is the field's raw text. Only typing changes
    // both; the buttons change the count alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = stringResource(R.string.servings), style = MaterialTheme.typography.titleMedium)
        // Example: with the count at 4, typing "0" or "abc" leaves the count at 4, while typing
        // "12" sets it to 12.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The count never goes below 1.
            IconButton(onClick = { if (userServings.value > 1) userServings.value -= 1 }) {
                Icon(Icons.Default.Remove, contentDescription = stringResource(R.string.decrease))
            }
            // Only a positive whole number changes the servings; any other text, such as an
            // empty field, stays in the field alone.
            OutlinedTextField(
                value = servingsInputText.value,
                onValueChange = { text ->
                    servingsInputText.value = text
                    text.toIntOrNull()?.takeIf { it > 0 }?.let { userServings.value = it }
                },
                modifier = Modifier.width(72.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            // There is no upper bound here; each tap adds one, so 4 becomes 5, and the field keeps
            // whatever text was last typed.
            IconButton(onClick = { userServings.value += 1 }) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.increase))
            }
        }
    }
}

/**
 * Only ingredient names are passed, so amounts are not saved; names keep the recipe's ingredient
 * order.
 */
suspend fun saveShoppingList(recipe: Recipe, settingsManager: SettingsManager) {
    settingsManager.addToShoppingList(recipe.ingredients.map { it.name })
}

/**
 * The history write comes first, so if it throws no snackbar is shown. showSnackbar then suspends
 * until the snackbar is dismissed, which keeps the caller's coroutine waiting.
 */
suspend fun recordRecipeInHistory(
    cookingHistoryManager: CookingHistoryManager,
    recipe: Recipe,
    snackbarHostState: SnackbarHostState,
    message: String
) {
    cookingHistoryManager.addCookingHistory(recipe.id)
    snackbarHostState.showSnackbar(message)
}

/** Nutrition per 100 g, formatted like NutritionCardContent's per-portion values. */
@Composable
fun NutritionHeaderContent(recipe: Recipe) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = stringResource(R.string.kbju_title), style = MaterialTheme.typography.titleMedium)
        Text(
            text = stringResource(R.string.kbju_per_100g),
            modifier = Modifier.padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        NutritionRows(recipe.nutritionPer100g)
    }
}

@Composable
fun ShareDialogTitle() {
    Text(text = stringResource(R.string.share_recipe))
}

@Composable
fun ShareDialogDismissLabel() {
    Text(text = stringResource(R.string.close))
}
