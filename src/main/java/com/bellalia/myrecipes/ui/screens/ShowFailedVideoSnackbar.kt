package com.bellalia.myrecipes.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/** Shows a short snackbar with [message] when a video could not be opened. */
internal suspend fun showFailedVideoSnackbar(
    snackbarHostState: SnackbarHostState,
    message: String
) {
    // Suspends the calling coroutine until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(
        message = message,
        duration = SnackbarDuration.Short
    )
}
