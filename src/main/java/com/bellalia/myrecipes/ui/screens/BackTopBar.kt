/*
 * Draws a Material 3 TopAppBar with the given title and a back arrow that calls onBackClick.
 * TopAppBar is experimental API, which is why the OptIn is needed.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bellalia.myrecipes.R

/** The top bar of the screens that lead back to the one that opened them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(title: String, onBackClick: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                // AutoMirrored flips the arrow in right-to-left layouts; the content description
                // is what screen readers announce.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
        }
    )
}
