package com.bellalia.myrecipes.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One top-level delegate keeps a single DataStore per process for "user_recipes".
 */
private val Context.userRecipesDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_recipes")
