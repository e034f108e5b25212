package com.bellalia.myrecipes.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Kept top-level so the process holds a single DataStore for the "favorites" file, since DataStore
 * allows only one active instance per file.
 */
private val Context.favoritesDataStore: DataStore<Preferences> by preferencesDataStore(name = "favorites")

/**
 * Gestiona la persistencia de las recetas favoritas usando DataStore.
 * Guarda y recupera los IDs de las recetas favoritas del usuario.
 */
class FavoritesManager(private val context: Context) {
    
    private val favoritesKey = stringSetPreferencesKey("favorite_recipe_ids")
    
    /**
     * Obtiene el flujo de IDs de recetas favoritas.
     * @return Flow que emite un Set con los IDs de las recetas favoritas
     */
    val favoritesFlow: Flow<Set<Int>> = context.favoritesDataStore.data
        .map { preferences ->
            val idsSet = preferences[favoritesKey] ?: emptySet()
            // Stored entries that don't parse as Int are dropped, so {"7", "x"} emits {7}.
            idsSet.mapNotNull { it.toIntOrNull() }.toSet()
        }
    
    /**
     * Agrega una receta a favoritos.
     * @param recipeId El ID de la receta a agregar
     */
    suspend fun addToFavorites(recipeId: Int) {
        // edit applies the read-modify-write atomically, so concurrent calls don't lose each
        // other's IDs.
        context.favoritesDataStore.edit { preferences ->
            val currentFavorites = preferences[favoritesKey] ?: emptySet()
            // Adding an ID already present leaves the set unchanged.
            preferences[favoritesKey] = currentFavorites + recipeId.toString()
        }
    }
    
    /**
     * Remueve una receta de favoritos.
     * @param recipeId El ID de la receta a remover
     */
    suspend fun removeFromFavorites(recipeId: Int) {
        context.favoritesDataStore.edit { preferences ->
            val currentFavorites = preferences[favoritesKey] ?: emptySet()
            val updatedFavorites = currentFavorites - recipeId.toString()
            // The key is removed instead of holding an empty set; readers see emptySet() in both
            // cases.
            if (updatedFavorites.isEmpty()) {
                preferences.remove(favoritesKey)
            } else {
                preferences[favoritesKey] = updatedFavorites
            }
        }
    }
    
    /**
     * Alterna el estado de favorito de una receta.
     * Si está en favoritos, la remueve; si no está, la agrega.
     * @param recipeId El ID de la receta
     */
    suspend fun toggleFavorite(recipeId: Int) {
        context.favoritesDataStore.edit { preferences ->
            val currentFavorites = preferences[favoritesKey] ?: emptySet()
            val recipeIdString = recipeId.toString()
            // The membership check and the write share one edit, so the toggle always acts on the
            // stored value.
            if (currentFavorites.contains(recipeIdString)) {
                val updatedFavorites = currentFavorites - recipeIdString
                if (updatedFavorites.isEmpty()) {
                    preferences.remove(favoritesKey)
                } else {
                    preferences[favoritesKey] = updatedFavorites
                }
            } else {
                preferences[favoritesKey] = currentFavorites + recipeIdString
            }
        }
    }
}
