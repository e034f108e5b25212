/*
 * Builds a handler that starts Google sign-in through the given activity result launcher, after
 * setting loading and clearing any earlier error.
 */
package com.bellalia.myrecipes.ui.screens

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.bellalia.myrecipes.data.AuthManager
import kotlinx.coroutines.launch

@Composable
private fun GoogleSignInAction(
    authManager: AuthManager,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
): suspend () -> Unit {
    val scope = rememberCoroutineScope()
    return {
        scope.launch {
            isLoading.value = true
            errorMessage.value = null
            // Unlike the email action, this handler never resets isLoading or reports a failure,
            // so both are left to whatever handles the launcher's result.
            authManager.signInWithGoogle(googleSignInLauncher)
        }
    }
}
