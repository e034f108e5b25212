/*
 * Renders the scrollable body of a recipe detail screen: the title, an optional image, the
 * translated description, an optional video link, a servings editor, the ingredient list with a
 * shopping-list toggle, numbered translated steps, a mark-as-cooked button, optional nutrition
 * cards and, when requested, a share dialog. All data, state and helpers arrive through the
 * constructor, and invoke draws them inside the padding the caller's scaffold supplies. The
 * servings, input text, shopping-mode and share-dialog values are MutableState objects from the
 * caller, so writes made here reach it and recompose everything that reads them. Clicks that need
 * suspending work, such as saving the shopping list, recording cooking history or showing a
 * snackbar, launch coroutines on the supplied scope.
 */
package com.bellalia.myrecipes.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.CookingHistoryManager
import com.bellalia.myrecipes.data.Ingredient
import com.bellalia.myrecipes.data.NutritionInfo
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.Settings
import com.bellalia.myrecipes.data.SettingsManager
import com.bellalia.myrecipes.utils.ShareHelper
import com.bellalia.myrecipes.utils.translateText
import com.bellalia.myrecipes.utils.translateTexts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the recipe body needs. adjustedIngredients, shoppingMap and nutritionPerPortion
 * are plain values, so an instance keeps showing what it was built with, and the caller must build
 * a new instance to show new values; the State and MutableState fields, by contrast, are read
 * during composition and update the UI in place.
 */
internal class RecipeDetailScreenPaddingContent(
    private val context: Context,
    private val recipe: Recipe,
    private val settings: State<Settings>,
    private val scope: CoroutineScope,
    private val cookingHistoryManager: CookingHistoryManager,
    private val snackbarHostState: SnackbarHostState,
    private val userServings: MutableState<Int>,
    private val servingsInputText: MutableState<String>,
    private val settingsManager: SettingsManager,
    private val isShoppingListMode: MutableState<Boolean>,
    private val adjustedIngredients: List<Ingredient>,
    private val shoppingMap: Map<String, Boolean>,
    private val nutritionPerPortion: NutritionInfo,
    private val showShareDialog: MutableState<Boolean>
) {

    /**
     * Draws the content; paddingValues is the inner padding from the enclosing scaffold. The share
     * dialog is emitted after the column, so it is not part of the scrolling content.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Modifier order matters: the scaffold padding is applied before verticalScroll, so the
        // bar insets stay fixed, while the 16 dp padding comes after it and scrolls with the
        // content as an inner margin.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier
                    .padding(bottom = 16.dp),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                RecipeTitleContent(recipe)
            }

            // The image block, including its translated content description, is composed only when
            // imageUri is neither null nor blank.
            if (!recipe.imageUri.isNullOrBlank()) {
                // Seeded synchronously with translateText so the first frame already has a
                // description; the remember keys reset it whenever the recipe name or the language
                // code changes.
                var translatedNameForImage by remember(
                    recipe.name,
                    settings.value.languageCode
                ) { mutableStateOf(translateText(recipe.name, settings.value.languageCode)) }
                // Restarts on the same keys as the remember above and overwrites the seeded value
                // once the coroutine runs.
                LaunchedEffect(recipe.name, settings.value.languageCode) {
                    // For "ru" or an empty language code the recipe name is shown unchanged; any
                    // other code uses translateText, which is called a second time when the first
                    // result equals the original name.
                    translatedNameForImage = if (settings.value.languageCode == "ru" || settings.value.languageCode.isEmpty()) {
                        recipe.name
                    } else {
                        val apiTranslated = translateText(recipe.name, settings.value.languageCode)
                        if (apiTranslated != recipe.name) apiTranslated else translateText(recipe.name, settings.value.languageCode)
                    }
                }

                // height(250.dp) comes before padding(bottom = 16.dp), so the bottom padding sits
                // inside the 250 dp box and the picture itself gets 234 dp; the clip uses the full
                // 250 dp bounds. Crop scaling fills that area and cuts off overflow.
                SubcomposeAsyncImage(
                    model = Uri.parse(recipe.imageUri),
                    contentDescription = translatedNameForImage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(250.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .padding(bottom = 16.dp),
                    loading = {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    },
                    error = {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Warning, contentDescription = null)
                        }
                    },
                    contentScale = ContentScale.Crop
                )
            }

            // Same seed-then-refresh pattern as the image description, keyed on the description
            // text and the language code, with the same "ru" or empty-code shortcut.
            var translatedDescription by remember(
                recipe.description,
                settings.value.languageCode
            ) { mutableStateOf(translateText(recipe.description, settings.value.languageCode)) }
            LaunchedEffect(recipe.description, settings.value.languageCode) {
                translatedDescription = if (settings.value.languageCode == "ru" || settings.value.languageCode.isEmpty()) {
                    recipe.description
                } else {
                    val apiTranslated = translateText(recipe.description, settings.value.languageCode)
                    if (apiTranslated != recipe.description) apiTranslated else translateText(recipe.description, settings.value.languageCode)
                }
            }
            Text(
                text = translatedDescription,
                modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )

            if (!recipe.videoUrl.isNullOrBlank()) {
                // Resolved here during composition because stringResource is a composable call and
                // cannot be made inside the click lambda below.
                val failedToOpenVideoMessage = stringResource(R.string.failed_to_open_video)

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 24.dp)
                        .clickable {
                            // startActivity throws when no installed app can handle the view
                            // intent, for example for an unusable URL; the catch turns that into a
                            // snackbar instead of a crash. showSnackbar suspends, so it has to run
                            // on the scope.
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(recipe.videoUrl))
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                scope.launch {
                                    snackbarHostState.showSnackbar(failedToOpenVideoMessage)
                                }
                            }
                        },
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    VideoLinkContent()
                }
            }

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                )
            ) {
                // userServings and servingsInputText are state shared with the caller, so changes
                // made here also reach adjustedIngredients, computed outside this class, and the
                // servings note of the nutrition card.
                ServingsContent(userServings = userServings, servingsInputText = servingsInputText)
            }

            // Header row: the section title sits on the left and the shopping-list toggle on the
            // right, pushed apart by SpaceBetween.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.ingredients),
                    style = MaterialTheme.typography.titleLarge
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Button(
                        onClick = {
                            // Entering shopping mode saves the shopping list first
                            if (!isShoppingListMode.value) {
                                // Saving runs in a launched coroutine, so the mode flag below
                                // flips right away without waiting for the save to finish. Leaving
                                // shopping mode saves nothing.
                                scope.launch {
                                    saveShoppingList(recipe, settingsManager)
                                }
                            }
                            isShoppingListMode.value = !isShoppingListMode.value
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.secondary,
                            contentColor = androidx.compose.ui.graphics.Color.Black
                        )
                    ) {
                        // Builds the toggle's content object and invokes it with the Button's
                        // RowScope as the receiver, so its label and icon lay out in the button's
                        // row.
                        ShoppingListToggleContent(isShoppingListMode)(this)
                    }
                }
            }

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                // A fresh RecipeDetailColumnContent is built on every recomposition; it receives
                // the same shared shopping-mode state and settings, so its rendering follows the
                // current toggle value.
                with(RecipeDetailColumnContent(
                    adjustedIngredients = adjustedIngredients,
                    shoppingMap = shoppingMap,
                    scope = scope,
                    settingsManager = settingsManager,
                    isShoppingListMode = isShoppingListMode,
                    settings = settings
                )) { invoke() }
            }

            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.cooking_method),
                modifier = Modifier.padding(bottom = 12.dp),
                style = MaterialTheme.typography.titleLarge
            )
            // Step translation follows the same pattern as the description but works on the whole
            // list with translateTexts, keyed on the instruction list and the language code.
            var translatedInstructions by remember(
                recipe.instructions,
                settings.value.languageCode
            ) {
                mutableStateOf(translateTexts(recipe.instructions, settings.value.languageCode))
            }
            LaunchedEffect(recipe.instructions, settings.value.languageCode) {
                translatedInstructions = if (settings.value.languageCode == "ru" || settings.value.languageCode.isEmpty()) {
                    recipe.instructions
                } else {
                    val apiTranslated = translateTexts(recipe.instructions, settings.value.languageCode)
                    // The API result is kept only when it is non-empty and its first step differs
                    // from the translation of a fixed sample step string; otherwise translateTexts
                    // is called again on the original steps.
                    if (apiTranslated.isNotEmpty() && apiTranslated.first() != translateText("Тестовый шаг 1 - подготовьте ингредиенты", settings.value.languageCode))
                        apiTranslated
                    else
                        translateTexts(recipe.instructions, settings.value.languageCode)
                }
            }
            // Steps are numbered from 1, so index 0 shows "1. ". The step text takes weight 1f, so
            // long steps wrap in the remaining width beside the number instead of under it.
            translatedInstructions.forEachIndexed { index, step ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "${index + 1}. ",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = step,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Resolved during composition for the same reason as the video message: the onClick
            // lambda cannot call stringResource.
            val recipeAddedToHistoryMessage = stringResource(R.string.recipe_added_to_history)
            Button(
                onClick = {
                    scope.launch {
                        // Runs in a coroutine on the supplied scope; the resolved message is
                        // passed along so the snackbar can be shown without composable access.
                        recordRecipeInHistory(
                            cookingHistoryManager, recipe, snackbarHostState, recipeAddedToHistoryMessage
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text(stringResource(R.string.mark_as_cooked))
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Both nutrition cards appear only when the showKBJU setting is on; reading
            // settings.value here recomposes the screen when the setting changes.
            if (settings.value.showKBJU) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    NutritionHeaderContent(recipe)
                }

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    // Receives the same userServings state that ServingsContent edits, so changing
                    // the servings count above updates this card on recomposition.
                    NutritionCardContent(nutritionPerPortion, recipe, userServings)
                }
            }
        }

        // Every share option calls its ShareHelper method with the context and recipe, then sets
        // showShareDialog to false, so the dialog closes after any choice as well as on dismiss.
        if (showShareDialog.value) {
            ShareDialog(
                onDismiss = { showShareDialog.value = false },
                onShareWhatsApp = {
                    ShareHelper.shareToWhatsApp(context, recipe)
                    showShareDialog.value = false
                },
                onShareTelegram = {
                    ShareHelper.shareToTelegram(context, recipe)
                    showShareDialog.value = false
                },
                onShareVK = {
                    ShareHelper.shareToVK(context, recipe)
                    showShareDialog.value = false
                },
                onShareOdnoklassniki = {
                    ShareHelper.shareToOdnoklassniki(context, recipe)
                    showShareDialog.value = false
                },
                onShareFacebook = {
                    ShareHelper.shareToFacebook(context, recipe)
                    showShareDialog.value = false
                },
                onShareOther = {
                    ShareHelper.shareRecipe(context, recipe)
                    showShareDialog.value = false
                }
            )
        }
    }
}
