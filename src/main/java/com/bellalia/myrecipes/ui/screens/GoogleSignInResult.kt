/*
 * Passes the intent data from a Google sign-in activity result to the auth manager, then runs the
 * success callback or shows the fixed error text.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.bellalia.myrecipes.data.AuthManager

internal suspend fun googleSignInResult(
    authManager: AuthManager,
    result: ActivityResult,
    onSignInSuccess: () -> Unit,
    googleSignInErrorText: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    isLoading.value = true
    errorMessage.value = null
    val success = authManager.handleGoogleSignInResult(result.data)
    isLoading.value = false
    // Only a boolean comes back, so no failure detail reaches the user.
    if (success) {
        onSignInSuccess()
    } else {
        errorMessage.value = googleSignInErrorText
    }
}
