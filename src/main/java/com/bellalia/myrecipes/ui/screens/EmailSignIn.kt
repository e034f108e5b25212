/*
 * Signs in with the trimmed email and the password, shows a loading flag during the call, then
 * runs the success callback or puts an error into the shared state.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.runtime.MutableState

import com.bellalia.myrecipes.data.AuthManager

internal suspend fun emailSignIn(
    authManager: AuthManager,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    onSignInSuccess: () -> Unit,
    loginErrorText: String
) {
    isLoading.value = true
    errorMessage.value = null

    val result = authManager.signInWithEmail(
        email.value.trim(),
        password.value
    )

    isLoading.value = false
    // A failure without a message falls back to loginErrorText.
    result
        .onSuccess { onSignInSuccess() }
        .onFailure { errorMessage.value = it.message ?: loginErrorText }
}
