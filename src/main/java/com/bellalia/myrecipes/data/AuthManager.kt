/*
 * Stores the signed-in user in the "auth" Preferences DataStore and publishes it as
 * currentUserFlow. Google sign-in takes two calls: signInWithGoogle starts the intent through the
 * caller's launcher, and the caller then passes the activity result to handleGoogleSignInResult,
 * which saves the account. Email registration and login go through AuthApiService and save the
 * user only on success. Password reset requests are passed straight through. signOut clears every
 * stored key and also signs out of the Google client.
 */
package com.bellalia.myrecipes.data

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await


/**
 * Declared at top level so every AuthManager shares one DataStore for the "auth" file; opening two
 * DataStore instances on the same file is not allowed.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")


class AuthManager(private val context: Context) {
    
    private val userIdKey = stringPreferencesKey("user_id")
    private val userNameKey = stringPreferencesKey("user_name")
    private val userEmailKey = stringPreferencesKey("user_email")
    private val userPhotoUrlKey = stringPreferencesKey("user_photo_url")
    private val authProviderKey = stringPreferencesKey("auth_provider")
    
    // Emits a User only when id, name and provider are all present, and null otherwise. Because
    // saveUser writes "" for a missing email or photo, a user read back has "" in those fields,
    // not null.
    val currentUserFlow: Flow<User?> = context.authDataStore.data.map { preferences ->
        val id = preferences[userIdKey]
        val name = preferences[userNameKey]
        val email = preferences[userEmailKey]
        val photoUrl = preferences[userPhotoUrlKey]
        val provider = preferences[authProviderKey]
        
        if (id != null && name != null && provider != null) {
            try {
                User(
                    id = id,
                    name = name,
                    email = email,
                    photoUrl = photoUrl,
                    authProvider = AuthProvider.valueOf(provider)
                )
            } catch (e: Exception) {
                // AuthProvider.valueOf throws for a stored name that no constant matches, and that
                // case becomes "no user".
                null
            }
        } else {
            null
        }
    }
    
    // Built on first use. Requesting email and profile is what fills account.email, displayName
    // and photoUrl later.
    private val googleSignInClient: GoogleSignInClient by lazy {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .build()
        GoogleSignIn.getClient(context, gso)
    }
    
    // Returns true as soon as the intent is launched, before the user finishes. The signed-in
    // account only arrives later, in the launcher's result.
    suspend fun signInWithGoogle(launcher: ActivityResultLauncher<Intent>): Boolean {
        return try {
            val signInIntent = googleSignInClient.signInIntent
            launcher.launch(signInIntent)
            true
        } catch (e: Exception) {
            false
        }
    }
    
    // A cancelled or failed sign-in makes await throw; both catch branches return false without
    // saving anything. A missing id is stored as "", and a missing display name gets a fixed
    // default.
    suspend fun handleGoogleSignInResult(data: Intent?): Boolean {
        return try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            val account = task.await()
            
            val user = User(
                id = account.id ?: "",
                name = account.displayName ?: "Пользователь",
                email = account.email,
                photoUrl = account.photoUrl?.toString(),
                authProvider = AuthProvider.GOOGLE
            )
            
            saveUser(user)
            true
        } catch (e: ApiException) {
            false
        } catch (e: Exception) {
            false
        }
    }
    
    // All five keys are written in one edit, which DataStore applies as a single transaction, so
    // currentUserFlow never sees a half-written user.
    suspend fun saveUser(user: User) {
        context.authDataStore.edit { preferences ->
            preferences[userIdKey] = user.id
            preferences[userNameKey] = user.name
            preferences[userEmailKey] = user.email ?: ""
            preferences[userPhotoUrlKey] = user.photoUrl ?: ""
            preferences[authProviderKey] = user.authProvider.name
        }
    }

    private val apiService = AuthApiService()

    // Email accounts have no photo, and saveUser stores that as "".
    suspend fun registerWithEmail(email: String, password: String, name: String): Result<User> {
        return try {
            val result = apiService.register(email, password, name)
            if (result.isSuccess) {
                val data = result.getOrThrow()
                val user = User(
                    id = data.id,
                    name = data.name,
                    email = data.email,
                    photoUrl = null,
                    authProvider = AuthProvider.EMAIL
                )
                saveUser(user)
                Result.success(user)
            } else {
                // A failed Result always holds an exception, so the !! here cannot be null.
                Result.failure(result.exceptionOrNull()!!)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun signInWithEmail(email: String, password: String): Result<User> {
        return try {
            val result = apiService.login(email, password)
            if (result.isSuccess) {
                val data = result.getOrThrow()
                val user = User(
                    id = data.id,
                    name = data.name,
                    email = data.email,
                    photoUrl = null,
                    authProvider = AuthProvider.EMAIL
                )
                saveUser(user)
                Result.success(user)
            } else {
                Result.failure(result.exceptionOrNull()!!)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Passed straight through; the stored user is not touched.
    suspend fun requestPasswordReset(email: String): Result<String> {
        return apiService.forgotPassword(email)
    }

    suspend fun resetPassword(token: String, newPassword: String): Result<String> {
        return apiService.resetPassword(token, newPassword)
    }

    // The keys are removed first, so currentUserFlow emits null. The Google client is signed out
    // for every provider, and if it was never used it is created here.
    suspend fun signOut() {
        context.authDataStore.edit { preferences ->
            preferences.remove(userIdKey)
            preferences.remove(userNameKey)
            preferences.remove(userEmailKey)
            preferences.remove(userPhotoUrlKey)
            preferences.remove(authProviderKey)
        }
        
        googleSignInClient.signOut()
    }
}
