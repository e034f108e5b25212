package com.bellalia.myrecipes.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A single top-level delegate shares one DataStore for the "auth" file across all Contexts.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
