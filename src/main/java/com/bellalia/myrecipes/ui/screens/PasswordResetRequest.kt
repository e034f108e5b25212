/*
 * Requests a password reset for the trimmed email, clearing both messages first, then shows the
 * success text from the auth manager or an error.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.runtime.MutableState

import com.bellalia.myrecipes.data.AuthManager

internal suspend fun passwordResetRequest(
    authManager: AuthManager,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    email: MutableState<String>,
    passwordResetErrorText: String
) {
    isLoading.value = true
    errorMessage.value = null
    successMessage.value = null

    val result = authManager.requestPasswordReset(email.value.trim())
    isLoading.value = false

    result
        .onSuccess {
            successMessage.value = it
            // The email is cleared only on success, so it stays in place after a failed request
            // and can be retried.
            email.value = ""
        }
        .onFailure { errorMessage.value = it.message ?: passwordResetErrorText }
}
