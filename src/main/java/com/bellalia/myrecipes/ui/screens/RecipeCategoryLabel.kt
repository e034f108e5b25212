/*
 * Shows a recipe's category as a small localized text label, colored for content on a primary
 * container.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.utils.getLocalizedDisplayName

@Composable
fun RecipeCategoryLabel(recipe: Recipe) {
    // The padding sits inside this label, so any background a caller draws behind it keeps this
    // inset around the text.
    Text(
        text = recipe.category.getLocalizedDisplayName(),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelSmall
    )
}
