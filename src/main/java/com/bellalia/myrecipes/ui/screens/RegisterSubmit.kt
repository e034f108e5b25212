/*
 * Checks the registration form locally, then registers with the trimmed email and name and the
 * untrimmed password, and runs the success callback or shows an error.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.runtime.MutableState

import com.bellalia.myrecipes.data.AuthManager

internal suspend fun registerSubmit(
    passwordsDontMatchText: String,
    passwordMinLengthText: String,
    authManager: AuthManager,
    registerPassword: MutableState<String>,
    registerPasswordConfirm: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    registerEmail: MutableState<String>,
    registerName: MutableState<String>,
    onSignInSuccess: () -> Unit,
    registrationErrorText: String
) {
    // The match check runs first, so mismatched short passwords report the mismatch; neither check
    // touches isLoading.
    if (registerPassword.value != registerPasswordConfirm.value) {
        errorMessage.value = passwordsDontMatchText
        return
    }
    // The length check counts the untrimmed value, so six spaces pass.
    if (registerPassword.value.length < 6) {
        errorMessage.value = passwordMinLengthText
        return
    }

    isLoading.value = true
    errorMessage.value = null

    val result = authManager.registerWithEmail(
        registerEmail.value.trim(),
        registerPassword.value,
        registerName.value.trim()
    )

    isLoading.value = false
    result
        .onSuccess { onSignInSuccess() }
        .onFailure { errorMessage.value = it.message ?: registrationErrorText }
}
