/*
 * Renders a per-portion nutrition card: a title, four value rows built by NutritionRows and, only
 * when the user's chosen servings differ from the recipe's, a dimmed note naming that count.
 * NutritionCardContent reads userServings.value during composition, so a change to that state
 * recomposes the card. The nutrition values arrive already per portion and are not scaled here.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.NutritionInfo
import com.bellalia.myrecipes.data.Recipe

/** Nutrition card content (calories, proteins, fats, carbs per portion); notes the chosen number of servings when it differs from the recipe's own. */
@Composable
internal fun NutritionCardContent(
    nutritionPerPortion: NutritionInfo,
    recipe: Recipe,
    userServings: MutableState<Int>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = stringResource(R.string.kbju_per_portion),
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
        NutritionRows(nutritionPerPortion)
        // The note appears only on a mismatch: recipe.servings 4 with userServings 2 shows it,
        // while 4 and 4 hides it.
        if (userServings.value != recipe.servings) {
            Spacer(modifier = Modifier.height(8.dp))
            // The singular resource is used only for exactly 1; 0 and any count above 1 use the
            // plural one.
            val servingsText = stringResource(
                if (userServings.value == 1) R.string.portion else R.string.portions
            )
            Text(
                text = stringResource(
                    R.string.recalculated_for_servings,
                    userServings.value,
                    servingsText
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Calories, proteins, fats and carbs of [nutrition], one NutritionRow each. */
@Composable
internal fun NutritionRows(nutrition: NutritionInfo) {
    // toInt truncates the calories to a whole number, so 249.9 shows as 249.
    NutritionRow(
        stringResource(R.string.calories),
        nutrition.calories.toInt()
            .toString() + " " + stringResource(R.string.kcal)
    )
    // "%.1f" follows the default locale, so the decimal separator may be a comma; 12.34 gives
    // 12.3.
    NutritionRow(
        stringResource(R.string.proteins),
        String.format("%.1f", nutrition.proteins) + " " + stringResource(R.string.grams)
    )
    NutritionRow(
        stringResource(R.string.fats),
        String.format("%.1f", nutrition.fats) + " " + stringResource(R.string.grams)
    )
    NutritionRow(
        stringResource(R.string.carbs),
        String.format("%.1f", nutrition.carbs) + " " + stringResource(R.string.grams)
    )
}
