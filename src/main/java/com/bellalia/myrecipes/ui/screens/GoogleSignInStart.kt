/*
 * Starts Google sign-in by passing the launcher to the auth manager, after clearing any earlier
 * error.
 */
package com.bellalia.myrecipes.ui.screens

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.bellalia.myrecipes.data.AuthManager

internal suspend fun googleSignInStart(
    authManager: AuthManager,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // This function never clears isLoading; googleSignInResult sets it back to false when it runs.
    isLoading.value = true
    errorMessage.value = null
    authManager.signInWithGoogle(googleSignInLauncher)
}
