/*
 * Renders the login and register tabs of an auth dialog from a selectedTab state that the caller
 * owns, with login at index 0 and register at index 1.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.bellalia.myrecipes.R

/**
 * Emits only the two Tab items, so the caller must place it inside a tab row.
 */
@Composable
internal fun AuthDialogTabs(
    selectedTab: MutableState<Int>,
    errorMessage: MutableState<String?>,
) {
    // Switching tabs clears any error shown for the previous one.
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0; errorMessage.value = null },
        text = { Text(stringResource(R.string.login_tab)) }
    )
    // These tabs only ever write 0 or 1; any other value leaves neither tab selected.
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1; errorMessage.value = null },
        text = { Text(stringResource(R.string.register_tab)) }
    )
}
