/*
 * Draws an icon button that switches whether the login password is shown, with the icon and its
 * description following the current flag.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LoginPasswordToggle(
    showLoginPassword: MutableState<Boolean>,
    hidePasswordText: String,
    showPasswordText: String,
) {
    // Each tap inverts the caller's flag, and the state change recomposes this button with the new
    // icon.
    IconButton(onClick = {
        showLoginPassword.value = !showLoginPassword.value
    }) {
        // When the flag is true, the open-eye icon pairs with hidePasswordText; when it is false,
        // the crossed icon pairs with showPasswordText.
        Icon(
            if (showLoginPassword.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
            if (showLoginPassword.value) hidePasswordText else showPasswordText,
        )
    }
}
