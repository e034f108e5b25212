/*
 * Renders the body of a sign-in dialog with three forms: email login, password recovery and
 * registration. Which form shows depends on selectedTab (0 or 1) and showRecovery. All state is
 * hoisted into MutableState parameters owned by the caller, so the values survive recomposition
 * and the caller can read or reset them. Button handlers check input locally, then launch
 * googleSignInStart, emailSignIn, passwordResetRequest or registerSubmit in the given scope. Those
 * helpers share errorMessage and isLoading with the UI: isLoading disables the inputs, and
 * errorMessage feeds one error card under whichever form is visible.
 */
package com.bellalia.myrecipes.ui.screens

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialog content for authentication (Login/Register)
 */
@Composable
fun AuthDialogContent(
    selectedTab: MutableState<Int>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    authManager: AuthManager,
    googleSignInLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, ActivityResult>,
    onAuthSuccess: () -> Unit,
    onDismiss: () -> Unit,
    loginEmail: MutableState<String>,
    loginPassword: MutableState<String>,
    showLoginPassword: MutableState<Boolean>,
    registerName: MutableState<String>,
    registerEmail: MutableState<String>,
    registerPassword: MutableState<String>,
    showRegisterPassword: MutableState<Boolean>,
    registerConfirmPassword: MutableState<String>,
    showRegisterConfirmPassword: MutableState<Boolean>,
    showRecovery: MutableState<Boolean>,
    recoveryEmail: MutableState<String>,
    successMessage: MutableState<String?>,
    // UI text strings
    enterEmailText: String,
    enterPasswordErrorText: String,
    enterNameErrorText: String,
    passwordMinLengthText: String,
    passwordsDontMatchText: String,
    hidePasswordText: String,
    showPasswordText: String,
    loginErrorText: String,
    registrationErrorText: String,
    passwordResetErrorText: String
) {
    // The vertical scroll lets the register form, the tallest with four fields and two buttons,
    // stay reachable when the dialog is shorter than its content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Tab navigation
        TabRow(
            selectedTabIndex = selectedTab.value
        ) {
            // AuthDialogTabs receives only selectedTab and errorMessage, so switching tabs cannot
            // reset showRecovery or any field; text typed on one tab is still there after
            // switching back.
            AuthDialogTabs(selectedTab, errorMessage)
        }
        
        // With spacedBy(16.dp) on the column, this 8dp spacer is itself spaced, so the gap between
        // the tab row and the form is 16 + 8 + 16 = 40dp.
        Spacer(modifier = Modifier.height(8.dp))

        // LOGIN TAB
        if (selectedTab.value == 0 && !showRecovery.value) {
            // The login form shows only on tab 0 outside recovery mode; the recovery form below
            // uses the opposite showRecovery test, so exactly one of the two is shown on tab 0.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Every field edit also clears errorMessage, so a stale validation or server error
                // disappears as soon as the user starts correcting input.
                OutlinedTextField(
                    value = loginEmail.value,
                    onValueChange = { 
                        loginEmail.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.email)) },
                    enabled = !isLoading.value,
                    singleLine = true
                )

                // Visibility is toggled per field through showLoginPassword, so revealing this
                // password does not reveal either register password.
                OutlinedTextField(
                    value = loginPassword.value,
                    onValueChange = { 
                        loginPassword.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.password)) },
                    enabled = !isLoading.value,
                    trailingIcon = {
                        IconButton(onClick = { showLoginPassword.value = !showLoginPassword.value }) {
                            // The icon shows the action a tap will perform: while the text is
                            // visible it offers VisibilityOff with the hide description, and
                            // otherwise Visibility with the show description.
                            Icon(
                                imageVector = if (showLoginPassword.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = if (showLoginPassword.value) hidePasswordText else showPasswordText
                            )
                        }
                    },
                    visualTransformation = if (showLoginPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true
                )

                // Google Sign-In button
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // No success callback is passed here, so this dialog never calls
                            // onAuthSuccess or onDismiss on the Google path; completion is left to
                            // whoever handles the launcher's result.
                            googleSignInStart(
                                authManager = authManager,
                                googleSignInLauncher = googleSignInLauncher,
                                isLoading = isLoading,
                                errorMessage = errorMessage
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value
                ) {
                    // Like the other inputs, this button is disabled while isLoading is true, so a
                    // second request cannot be started from this form while one is pending.
                    Text(stringResource(R.string.login_by_google))
                }

                // Validation runs synchronously on the click before any coroutine starts, so
                // invalid input never reaches emailSignIn.
                Button(
                    onClick = {
                        val email = loginEmail.value
                        val password = loginPassword.value

                        if (email.isBlank() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            errorMessage.value = enterEmailText
                            // Returning from the click lambda stops after the first failed check,
                            // so only one message shows at a time.
                            return@Button
                        }

                        if (password.isBlank()) {
                            // Login only requires a non-blank password; the six-character minimum
                            // is enforced on the register form alone.
                            errorMessage.value = enterPasswordErrorText
                            return@Button
                        }

                        scope.launch {
                            // The MutableState holders are passed rather than the checked strings,
                            // so emailSignIn reads whatever the states hold when it runs. On
                            // success the callback runs onAuthSuccess first, then onDismiss.
                            emailSignIn(
                                authManager = authManager,
                                isLoading = isLoading,
                                errorMessage = errorMessage,
                                email = loginEmail,
                                password = loginPassword,
                                onSignInSuccess = { onAuthSuccess(); onDismiss() },
                                loginErrorText = loginErrorText
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value
                ) {
                    // Label for the submit button that runs the email sign-in checks above.
                    Text(stringResource(R.string.login))
                }

                // Entering recovery also clears the error, so a failed login message does not
                // carry over into the recovery form.
                TextButton(onClick = { showRecovery.value = true; errorMessage.value = null }) {
                    // This link stays enabled while loading, unlike the fields and main buttons
                    // above.
                    Text(stringResource(R.string.forgot_password))
                }
            }
        }

        // PASSWORD RECOVERY, in place of the login form; its error shows in the card below
        if (selectedTab.value == 0 && showRecovery.value) {
            // Recovery replaces the login form in place; its errors go to the shared error card at
            // the bottom, while success text appears inside this column.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Heading that tells the user they are now in the recovery form.
                Text(stringResource(R.string.password_recovery), style = MaterialTheme.typography.titleMedium)

                // recoveryEmail is a separate state from loginEmail, so text typed in the login
                // email field is not copied here.
                OutlinedTextField(
                    value = recoveryEmail.value,
                    onValueChange = { 
                        recoveryEmail.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.email)) },
                    enabled = !isLoading.value,
                    singleLine = true
                )

                // Unlike login and register, this button runs no local email check; whatever is in
                // recoveryEmail, blank included, is handed to passwordResetRequest.
                Button(
                    onClick = {
                        scope.launch {
                            // The arguments are positional here, so their order must match
                            // passwordResetRequest's parameter list. Both message states are
                            // passed, so the request can report either outcome.
                            passwordResetRequest(authManager, isLoading, errorMessage, successMessage, recoveryEmail, passwordResetErrorText)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value
                ) {
                    // Label for the button that launches the reset request above.
                    Text(stringResource(R.string.send_instructions))
                }

                // The success text is drawn only inside the recovery column, so it is hidden
                // whenever tab 1 or the login form is showing.
                successMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

                // Going back clears both messages, so returning later to recovery does not show an
                // outcome from an earlier request.
                TextButton(onClick = { showRecovery.value = false; successMessage.value = null; errorMessage.value = null }) {
                    // This link, like "forgot password", is not disabled while loading.
                    Text(stringResource(R.string.back_to_login))
                }
            }
        }

        // REGISTER TAB
        if (selectedTab.value == 1) {
            // The register form checks only selectedTab, so it shows on tab 1 even while
            // showRecovery is still true.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each register field has its own state, separate from the login fields, so the
                // two forms never overwrite each other's input.
                OutlinedTextField(
                    value = registerName.value,
                    onValueChange = { 
                        registerName.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.name)) },
                    enabled = !isLoading.value,
                    singleLine = true
                )

                // registerEmail is checked against the same email pattern as login before
                // submitting.
                OutlinedTextField(
                    value = registerEmail.value,
                    onValueChange = { 
                        registerEmail.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.email)) },
                    enabled = !isLoading.value,
                    singleLine = true
                )

                // showRegisterPassword is toggled separately from the confirm field's flag.
                OutlinedTextField(
                    value = registerPassword.value,
                    onValueChange = { 
                        registerPassword.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.password)) },
                    enabled = !isLoading.value,
                    trailingIcon = {
                        IconButton(onClick = { showRegisterPassword.value = !showRegisterPassword.value }) {
                            // Same icon rule as the login field: the icon names the action a tap
                            // performs.
                            Icon(
                                imageVector = if (showRegisterPassword.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = if (showRegisterPassword.value) hidePasswordText else showPasswordText
                            )
                        }
                    },
                    visualTransformation = if (showRegisterPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true
                )

                // The confirm field is compared with the password only on submit, not while
                // typing.
                OutlinedTextField(
                    value = registerConfirmPassword.value,
                    onValueChange = { 
                        registerConfirmPassword.value = it
                        errorMessage.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.confirm_password)) },
                    enabled = !isLoading.value,
                    trailingIcon = {
                        IconButton(onClick = { showRegisterConfirmPassword.value = !showRegisterConfirmPassword.value }) {
                            // The description switches with showRegisterConfirmPassword, so screen
                            // readers hear the action this tap performs.
                            Icon(
                                imageVector = if (showRegisterConfirmPassword.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = if (showRegisterConfirmPassword.value) hidePasswordText else showPasswordText
                            )
                        }
                    },
                    visualTransformation = if (showRegisterConfirmPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true
                )

                // Google Sign-In button
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The same helper and arguments as on the login tab, so both Google
                            // buttons behave the same and differ only in their labels.
                            googleSignInStart(
                                authManager = authManager,
                                googleSignInLauncher = googleSignInLauncher,
                                isLoading = isLoading,
                                errorMessage = errorMessage
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value
                ) {
                    // Only this label differs from the login tab's Google button.
                    Text(stringResource(R.string.create_via_google))
                }

                // Checks run in a fixed order (name, email, length, match), and the first failure
                // wins. A 4-character password with a mismatched confirm shows only the
                // minimum-length message.
                Button(
                    onClick = {
                        val name = registerName.value
                        val email = registerEmail.value
                        val password = registerPassword.value
                        val confirmPassword = registerConfirmPassword.value

                        if (name.isBlank()) {
                            // isBlank rejects names made only of whitespace, such as "   ".
                            errorMessage.value = enterNameErrorText
                            // Stops here so the later checks are not reached and no request is
                            // launched.
                            return@Button
                        }

                        if (email.isBlank() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            // Same email rule as login: not trimmed, and a dotted domain is
                            // required.
                            errorMessage.value = enterEmailText
                            // Stops before the password checks.
                            return@Button
                        }

                        if (password.length < 6) {
                            // length counts every character, spaces included: "abc12" (5) is
                            // rejected and "abc123" (6) passes.
                            errorMessage.value = passwordMinLengthText
                            // Stops before the match check.
                            return@Button
                        }

                        if (password != confirmPassword) {
                            // The comparison is exact and case-sensitive, so "Secret1" and
                            // "secret1" do not match.
                            errorMessage.value = passwordsDontMatchText
                            // Last local check; passing it leads straight to the launch below.
                            return@Button
                        }

                        scope.launch {
                            // registerSubmit receives the states, plus the same mismatch and
                            // length messages used above. On success it runs the same callback
                            // pair as login: onAuthSuccess, then onDismiss.
                            registerSubmit(
                                authManager = authManager,
                                isLoading = isLoading,
                                errorMessage = errorMessage,
                                registerEmail = registerEmail,
                                registerPassword = registerPassword,
                                registerPasswordConfirm = registerConfirmPassword,
                                registerName = registerName,
                                onSignInSuccess = { onAuthSuccess(); onDismiss() },
                                passwordsDontMatchText = passwordsDontMatchText,
                                passwordMinLengthText = passwordMinLengthText,
                                registrationErrorText = registrationErrorText
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value
                ) {
                    // Label for the submit button whose four checks run above.
                    Text(stringResource(R.string.register))
                }
            }
        }

        // Error Message
        errorMessage.value?.let { error ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                // One card serves all three forms, and any field edit removes it by clearing
                // errorMessage.
                Text(error)
            }
        }

        // Loading Indicator
        if (isLoading.value) {
            // The spinner sits below the forms and the error card, and shows for as long as
            // isLoading is true.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Kept at 24dp so it does not push the dialog content out of view.
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        }
    }
}
