/*
 * Renders the inside of a toggle button from a shared MutableState<Boolean>, choosing both icon
 * and localized label by its current value. The state is only read here; whoever shares the same
 * MutableState flips it. Reading .value during composition means this content recomposes when that
 * happens.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R

class ShoppingListToggleContent(private val isShoppingListMode: MutableState<Boolean>) {
    // Button content: the icon and label show the mode the button switches to
    @Composable
    operator fun invoke(scope: RowScope) {
        val icon = if (isShoppingListMode.value) Icons.Filled.List else Icons.Filled.Checklist
        // The label doubles as the icon's content description, so screen readers announce the same
        // text that is shown.
        val label = stringResource(if (isShoppingListMode.value) R.string.normal_list else R.string.shopping_list)
        // The 18dp icon and the 4dp spacer after it keep the icon and label tight inside the row.
        Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
        Text(label, color = androidx.compose.ui.graphics.Color.Black, style = MaterialTheme.typography.labelMedium)
    }
}
