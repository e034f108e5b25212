package com.bellalia.myrecipes.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.AuthManager
import kotlinx.coroutines.launch

@Composable
fun AuthDialog(
    onDismiss: () -> Unit,
    authManager: AuthManager,
    onAuthSuccess: () -> Unit = {}
) {
    // This scope is cancelled when the dialog leaves composition, so a request still running after
    // dismissal never updates this state or calls the callbacks.
    val scope = rememberCoroutineScope()
    // 0 selects the login form and 1 selects the register form. The title and the form below both
    // follow this value.
    var selectedTab by remember { mutableStateOf(0) }
    var isLoading by remember { mutableStateOf(false) }
    // A null value means no error is shown. Any field edit or tab switch clears it, so a message
    // only describes the latest attempt.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    // Login fields
    var loginEmail by remember { mutableStateOf("") }
    var loginPassword by remember { mutableStateOf("") }
    var showLoginPassword by remember { mutableStateOf(false) }
    
    // Register fields
    var registerName by remember { mutableStateOf("") }
    var registerEmail by remember { mutableStateOf("") }
    var registerPassword by remember { mutableStateOf("") }
    var registerConfirmPassword by remember { mutableStateOf("") }
    var showRegisterPassword by remember { mutableStateOf(false) }
    var showRegisterConfirmPassword by remember { mutableStateOf(false) }
    
    // String resources
    val googleSignInError = stringResource(R.string.google_signin_error)
    // These strings are resolved during composition because stringResource cannot be called from
    // the click handlers or coroutines below, which use the captured values instead.
    val enterEmailError = stringResource(R.string.enter_email)
    val enterPasswordError = stringResource(R.string.enter_password_error)
    val loginError = stringResource(R.string.login_error)
    val enterNameError = stringResource(R.string.enter_name_error)
    val passwordMinLengthError = stringResource(R.string.password_min_length)
    val passwordsDontMatchError = stringResource(R.string.passwords_dont_match)
    val registrationError = stringResource(R.string.registration_error)
    val titleLogin = stringResource(R.string.login_to_account)
    val titleRegister = stringResource(R.string.create_account_title)
    val hidePassword = stringResource(R.string.hide_password)
    val showPassword = stringResource(R.string.show_password)
    
    // Google Sign-In launcher
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        scope.launch {
            val signInResult = authManager.handleGoogleSignInResult(result.data)
            // isLoading was set to true before the sign-in activity was launched. It is cleared
            // here for every result, including a cancelled one, so the forms do not stay locked.
            isLoading = false
            
            // On success onAuthSuccess runs before onDismiss. A failure without an exception
            // message falls back to the localized text.
            signInResult.fold(
                onSuccess = {
                    onAuthSuccess()
                    onDismiss()
                },
                onFailure = { error ->
                    errorMessage = error.message ?: googleSignInError
                }
            )
        }
    }
    
    // The dialog can be dismissed while a request is loading. The pending coroutine is then
    // cancelled along with the scope.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (selectedTab == 0) titleLogin else titleRegister,
                style = MaterialTheme.typography.headlineSmall
            )
        },
        text = {
            Column {
                // Tab selection
                AuthDialogTabs(
                    selectedTab = selectedTab,
                    onTabSelected = { 
                        selectedTab = it
                        errorMessage = null
                    }
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // Each tab keeps its own field state, so switching tabs keeps what was typed in
                // the other tab.
                when (selectedTab) {
                    0 -> LoginForm(
                        email = loginEmail,
                        onEmailChange = { 
                            loginEmail = it
                            errorMessage = null
                        },
                        password = loginPassword,
                        onPasswordChange = { 
                            loginPassword = it
                            errorMessage = null
                        },
                        showPassword = showLoginPassword,
                        onTogglePassword = { showLoginPassword = !showLoginPassword },
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onLogin = {
                            if (loginEmail.isBlank()) {
                                // Only the first failing check is shown, and return@LoginForm
                                // leaves just this lambda, so no request starts.
                                errorMessage = enterEmailError
                                return@LoginForm
                            }
                            if (loginPassword.isBlank()) {
                                errorMessage = enterPasswordError
                                return@LoginForm
                            }
                            
                            isLoading = true
                            errorMessage = null
                            
                            scope.launch {
                                // The email is trimmed but the password is sent exactly as typed,
                                // so leading or trailing spaces count as part of it.
                                val result = authManager.loginWithEmail(loginEmail.trim(), loginPassword)
                                isLoading = false
                                
                                result.fold(
                                    onSuccess = {
                                        onAuthSuccess()
                                        onDismiss()
                                    },
                                    onFailure = { error ->
                                        errorMessage = error.message ?: loginError
                                    }
                                )
                            }
                        },
                        onGoogleSignIn = {
                            scope.launch {
                                // Loading is shown before the intent is requested, and it stays on
                                // until the launcher callback clears it.
                                isLoading = true
                                errorMessage = null
                                val intent = authManager.getGoogleSignInIntent()
                                googleSignInLauncher.launch(intent)
                            }
                        },
                        hidePasswordDesc = hidePassword,
                        showPasswordDesc = showPassword
                    )
                    1 -> RegisterForm(
                        name = registerName,
                        onNameChange = { 
                            registerName = it
                            errorMessage = null
                        },
                        email = registerEmail,
                        onEmailChange = { 
                            registerEmail = it
                            errorMessage = null
                        },
                        password = registerPassword,
                        onPasswordChange = { 
                            registerPassword = it
                            errorMessage = null
                        },
                        showPassword = showRegisterPassword,
                        onTogglePassword = { showRegisterPassword = !showRegisterPassword },
                        confirmPassword = registerConfirmPassword,
                        onConfirmPasswordChange = { 
                            registerConfirmPassword = it
                            errorMessage = null
                        },
                        showConfirmPassword = showRegisterConfirmPassword,
                        onToggleConfirmPassword = { showRegisterConfirmPassword = !showRegisterConfirmPassword },
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onRegister = {
                            if (registerName.isBlank()) {
                                errorMessage = enterNameError
                                return@RegisterForm
                            }
                            if (registerEmail.isBlank()) {
                                errorMessage = enterEmailError
                                return@RegisterForm
                            }
                            if (registerPassword.length < 6) {
                                // The length check runs on the untrimmed password, so any six
                                // characters pass, for example "abcdef". Five characters are
                                // rejected.
                                errorMessage = passwordMinLengthError
                                return@RegisterForm
                            }
                            if (registerPassword != registerConfirmPassword) {
                                // This runs only after the length check passes, so a short
                                // password reports the length error even when the two fields
                                // differ.
                                errorMessage = passwordsDontMatchError
                                return@RegisterForm
                            }
                            
                            isLoading = true
                            errorMessage = null
                            
                            scope.launch {
                                // Name and email are trimmed, and the password is passed
                                // unchanged, matching the login path.
                                val result = authManager.registerWithEmail(
                                    registerName.trim(),
                                    registerEmail.trim(),
                                    registerPassword
                                )
                                isLoading = false
                                
                                result.fold(
                                    onSuccess = {
                                        onAuthSuccess()
                                        onDismiss()
                                    },
                                    onFailure = { error ->
                                        errorMessage = error.message ?: registrationError
                                    }
                                )
                            }
                        },
                        onGoogleSignIn = {
                            scope.launch {
                                isLoading = true
                                errorMessage = null
                                val intent = authManager.getGoogleSignInIntent()
                                googleSignInLauncher.launch(intent)
                            }
                        },
                        hidePasswordDesc = hidePassword,
                        showPasswordDesc = showPassword
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = Color.Black)
            ) {
                // This uses the platform's own localized cancel label rather than an app string.
                Text(stringResource(android.R.string.cancel))
            }
        }
    )
}
