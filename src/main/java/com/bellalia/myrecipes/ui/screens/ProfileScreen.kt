/*
 * Shows either the signed-in user's avatar, name, e-mail and sign-in method with a sign-out
 * button, or a login prompt that opens AuthDialog when no user is known. Four navigation cards
 * follow in both cases. One AuthManager instance feeds the user state through its currentUserFlow
 * and is also handed to the dialog, and the screen redraws whenever that flow emits. The whole
 * column scrolls, and every navigation tap goes straight to a caller callback.
 */
package com.bellalia.myrecipes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.AuthManager
import com.bellalia.myrecipes.data.AuthProvider
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    onBackClick: () -> Unit,
    onFavoritesClick: () -> Unit,
    onMyRecipesClick: () -> Unit,
    onCookingHistoryClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so that recomposition keeps collecting the same flow.
    val authManager = remember(context) { AuthManager(context) }
    // Until the flow's first emission the user is null, so the not-authorized view can show for a
    // moment even when someone is signed in.
    val user by authManager.currentUserFlow.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    // Plain remember keeps this flag only while the screen stays in composition, so it is lost if
    // the screen is recreated.
    var showAuthDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            BackTopBar(stringResource(R.string.profile), onBackClick)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The flow emits the signed-in user, or null once signOut removed the stored keys.
            val currentUser = user
            if (currentUser == null) {
                Text(stringResource(R.string.not_authorized), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.login_to_use_profile))
                // This button only opens the dialog; signing in happens inside AuthDialog with the
                // shared authManager.
                Button(onClick = { showAuthDialog = true }) {
                    Text(stringResource(R.string.login))
                }
            } else {
                // AuthManager stores a missing photo URL or e-mail as "", so blank means none.
                if (!currentUser.photoUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = currentUser.photoUrl,
                        contentDescription = stringResource(R.string.avatar),
                        modifier = Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                    )
                }
                Text(currentUser.name, style = MaterialTheme.typography.titleLarge)
                currentUser.email?.takeIf { it.isNotBlank() }?.let { Text(it) }
                // The when has no else branch, so a new AuthProvider value needs its own branch
                // here before this compiles.
                val providerText = when (currentUser.authProvider) {
                    AuthProvider.GOOGLE -> stringResource(R.string.login_by_google)
                    AuthProvider.EMAIL -> stringResource(R.string.login_by_email)
                }
                Text("${stringResource(R.string.sign_in_via)} $providerText")
                // Sign-out runs in the screen's coroutine scope and is cancelled if the screen
                // leaves composition before it finishes.
                OutlinedButton(onClick = { scope.launch { authManager.signOut() } }) {
                    Text(stringResource(R.string.sign_out))
                }
            }

            // These cards sit outside the if/else, so they show whether or not a user is signed
            // in.
            ProfileEntry(stringResource(R.string.favorite_recipes), null, onFavoritesClick)
            ProfileEntry(stringResource(R.string.my_recipes), null, onMyRecipesClick)
            ProfileEntry(stringResource(R.string.cooking_history), null, onCookingHistoryClick)
            ProfileEntry(stringResource(R.string.settings), stringResource(R.string.settings_desc), onSettingsClick)
        }
    }

    // The dialog sits outside the Scaffold, and only its onDismiss clears the flag that shows it.
    if (showAuthDialog) {
        AuthDialog(onDismiss = { showAuthDialog = false }, authManager = authManager)
    }
}

/**
 * A full-width tappable card; a null description leaves only the title.
 */
@Composable
private fun ProfileEntry(title: String, description: String?, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
