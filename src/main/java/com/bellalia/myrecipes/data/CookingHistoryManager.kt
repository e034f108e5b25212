package com.bellalia.myrecipes.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore allows one instance per file, and this delegate keeps a single instance per process
 * for "cooking_history".
 */
private val Context.cookingHistoryDataStore: DataStore<Preferences> by preferencesDataStore(name = "cooking_history")
