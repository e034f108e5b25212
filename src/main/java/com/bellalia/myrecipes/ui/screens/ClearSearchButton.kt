/*
 * Shows a clear icon only while the search query has text. Tapping it empties the shared state, so
 * the next composition also removes the button.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ClearSearchButton(searchQuery: MutableState<String>) {
    if (searchQuery.value.isNotEmpty()) {
        IconButton(onClick = { searchQuery.value = "" }) {
            Icon(Icons.Default.Clear, contentDescription = "Очистить")
        }
    }
}
