/*
 * Builds a click handler that signs in with email and password, sets the shared loading and error
 * states around the call, and closes the dialog on success.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.bellalia.myrecipes.data.AuthManager
import kotlinx.coroutines.launch

@Composable
private fun EmailSignInAction(
    authManager: AuthManager,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loginEmail: MutableState<String>,
    loginPassword: MutableState<String>,
    onAuthSuccess: () -> Unit,
    onDismiss: () -> Unit,
    loginErrorText: String,
): suspend () -> Unit {
    // This scope is tied to the composable's place in composition, so a running sign-in is
    // cancelled if the composable leaves.
    val scope = rememberCoroutineScope()
    // The lambda only launches a coroutine and returns at once, so callers do not wait for
    // sign-in.
    return {
        scope.launch {
            isLoading.value = true
            errorMessage.value = null
            // The email is trimmed of surrounding whitespace, but the password is sent unchanged.
            val result = authManager.signInWithEmail(
                loginEmail.value.trim(),
                loginPassword.value
            )
            // Loading is cleared before the result is handled, on both success and failure.
            isLoading.value = false
            // onAuthSuccess runs before onDismiss. A failure with a null message falls back to
            // loginErrorText.
            result.onSuccess { onAuthSuccess(); onDismiss() }
                .onFailure { errorMessage.value = it.message ?: loginErrorText }
        }
    }
}
