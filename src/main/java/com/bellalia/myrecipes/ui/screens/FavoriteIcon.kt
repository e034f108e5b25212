/*
 * Draws the favorite heart icon. A favorited recipe gets a filled heart tinted with the theme's
 * error color, and any other recipe gets an outline in the muted variant color.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bellalia.myrecipes.R

@Composable
fun FavoriteIcon(isFavorite: Boolean) {
    val icon = if (isFavorite) Icons.Default.Favorite else Icons.Outlined.FavoriteBorder
    val tint = if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    // The description names the action a tap would take. A favorited recipe reads as remove and an
    // unfavorited one as add.
    val description = if (isFavorite) {
        stringResource(id = R.string.remove_from_favorites)
    } else {
        stringResource(id = R.string.add_to_favorites)
    }
    
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = tint
    )
}
