/*
 * Shows a modal dialog for signing in or creating an account through an AuthManager. Every piece
 * of form state is held here as remembered MutableState and passed by reference into
 * AuthDialogContent, which reads and writes it, while the title reads selectedTab to pick its
 * text. Localized strings are resolved here during composition, because stringResource is
 * composable, and handed on as plain strings that coroutine callbacks can use. Google sign-in goes
 * through an activity-result launcher whose result is passed to googleSignInResult inside a
 * coroutine.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.AuthManager
import kotlinx.coroutines.launch

/**
 * onAuthSuccess defaults to a no-op, so callers that only need the dialog closed can pass just
 * onDismiss.
 */
@Composable
fun AuthDialog(
    onDismiss: () -> Unit,
    authManager: AuthManager,
    onAuthSuccess: () -> Unit = {}
) {
    // Coroutines started from this scope are cancelled when the dialog leaves composition, so a
    // sign-in still running at that moment does not complete its callbacks.
    val scope = rememberCoroutineScope()
    // A value of 0 shows the login title, and any other value shows the register title.
    val selectedTab = remember { mutableStateOf(0) }
    // isLoading is shared by the Google launcher callback and the forms inside AuthDialogContent.
    val isLoading = remember { mutableStateOf(false) }
    // A null value means no error is shown.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    
    // Login fields
    val loginEmail = remember { mutableStateOf("") }
    // remember keeps these values across recompositions but not after the dialog leaves
    // composition, so a reopened dialog starts with empty fields.
    val loginPassword = remember { mutableStateOf("") }
    val showLoginPassword = remember { mutableStateOf(false) }
    // Password recovery, shown on the login tab in place of the login form
    val showRecovery = remember { mutableStateOf(false) }
    val recoveryEmail = remember { mutableStateOf("") }
    // A null value means no success text is shown.
    val successMessage = remember { mutableStateOf<String?>(null) }
    
    // Register fields
    val registerName = remember { mutableStateOf("") }
    val registerEmail = remember { mutableStateOf("") }
    val registerPassword = remember { mutableStateOf("") }
    val registerConfirmPassword = remember { mutableStateOf("") }
    val showRegisterPassword = remember { mutableStateOf(false) }
    val showRegisterConfirmPassword = remember { mutableStateOf(false) }
    
    // String resources
    val googleSignInError = stringResource(R.string.google_signin_error)
    val enterEmailError = stringResource(R.string.enter_email)
    val enterPasswordError = stringResource(R.string.enter_password_error)
    val loginError = stringResource(R.string.login_error)
    val enterNameError = stringResource(R.string.enter_name_error)
    val passwordMinLengthError = stringResource(R.string.password_min_length)
    val passwordsDontMatchError = stringResource(R.string.passwords_dont_match)
    val registrationError = stringResource(R.string.registration_error)
    // These values are captured at composition, so a change of locale only takes effect on the
    // next recomposition.
    val passwordResetError = stringResource(R.string.password_reset_error)
    val titleLogin = stringResource(R.string.login_to_account)
    val titleRegister = stringResource(R.string.create_account_title)
    val hidePassword = stringResource(R.string.hide_password)
    val showPassword = stringResource(R.string.show_password)
    
    // Google Sign-In launcher
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // isLoading was set to true before the sign-in activity was launched. googleSignInResult
        // clears it for every result, including a cancelled one, so the forms do not stay locked.
        // On success onAuthSuccess runs before onDismiss; any failure shows the localized text.
        scope.launch {
            googleSignInResult(
                authManager, result, onSignInSuccess = { onAuthSuccess(); onDismiss() },
                googleSignInError, isLoading, errorMessage
            )
        }
    }
    
    // Tapping outside the dialog or pressing back calls onDismiss, the same as the cancel button,
    // and neither path runs onAuthSuccess.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (selectedTab.value == 0) titleLogin else titleRegister,
                style = MaterialTheme.typography.headlineSmall
            )
        },
        text = {
            AuthDialogContent(
                selectedTab = selectedTab, errorMessage = errorMessage, isLoading = isLoading,
                scope = scope, authManager = authManager, googleSignInLauncher = googleSignInLauncher,
                onAuthSuccess = onAuthSuccess, onDismiss = onDismiss,
                loginEmail = loginEmail, loginPassword = loginPassword, showLoginPassword = showLoginPassword,
                registerName = registerName, registerEmail = registerEmail, registerPassword = registerPassword,
                showRegisterPassword = showRegisterPassword, registerConfirmPassword = registerConfirmPassword,
                showRegisterConfirmPassword = showRegisterConfirmPassword,
                showRecovery = showRecovery, recoveryEmail = recoveryEmail, successMessage = successMessage,
                enterEmailText = enterEmailError, enterPasswordErrorText = enterPasswordError,
                enterNameErrorText = enterNameError, passwordMinLengthText = passwordMinLengthError,
                passwordsDontMatchText = passwordsDontMatchError, hidePasswordText = hidePassword,
                showPasswordText = showPassword, loginErrorText = loginError,
                registrationErrorText = registrationError, passwordResetErrorText = passwordResetError
            )
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = Color.Black)
            ) {
                // Uses the platform's built-in cancel string, so the app needs no string resource
                // of its own for this label.
                Text(stringResource(android.R.string.cancel))
            }
        }
    )
}
