package com.bellalia.myrecipes.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

object RecipeRepository {

    // Service IA optionnel ; sans lui, seule la recherche locale est utilisée
    private var geminiService: GeminiService? = null
    
    /**
     * Recherche de recettes par ingrédients.
     * Combine les résultats statiques locaux avec ceux de l'IA Gemini.
     * Si Gemini échoue, ne renvoie que les résultats locaux.
     */
    suspend fun searchRecipesByIngredients(ingredients: List<String>, context: Context? = null): List<Recipe> {
        // An empty list skips matching and the Gemini call entirely, and returns every recipe.
        if (ingredients.isEmpty()) return getAllRecipes()
        
        // Normaliser les ingrédients de l'utilisateur
        val normalizedIngredients = ingredients.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // Input made only of blanks, such as ["  ", ""], ends here, so Gemini is never called with
        // an empty list.
        if (normalizedIngredients.isEmpty()) return recipes
        
        // Rechercher dans les recettes locales
        val localResults = getAllRecipes().filter { recipe ->
            normalizedIngredients.any { ingredient ->
                recipe.ingredients.any { ri ->
                    val nri = ri.name.lowercase()
                    // Matching works both ways on substrings. "tomate" matches "tomates cerises",
                    // and the user input "tomates" also matches an ingredient named "tomate".
                    nri.contains(ingredient) || ingredient.contains(nri)
                }
            }
        }

        // Récupérer les résultats de l'IA si disponible
        // En cas d'erreur Gemini, on retourne uniquement les résultats locaux
        val geminiResults = try {
            // When no service is set, the search is local only and the error flag is left
            // untouched.
            if (geminiService != null) {
                val results = geminiService!!.searchRecipesByIngredients(normalizedIngredients)
                // Effacer l'erreur si la requête réussit
                GeminiApiErrorManager.clearError()
                results
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            
            // Vérifier si c'est une erreur HTTP critique (connexion, timeout, réseau, etc.)
            if (geminiService != null) {
                // Only the exception itself and its direct cause are checked; deeper causes are
                // not.
                val isHttpError = e is IOException || 
                                  e is java.net.SocketException ||
                                  e is java.net.ConnectException ||
                                  e is java.net.SocketTimeoutException ||
                                  e is java.net.UnknownHostException ||
                                  e.cause is IOException || 
                                  e.cause is java.net.SocketException ||
                                  e.cause is java.net.ConnectException ||
                                  e.cause is java.net.SocketTimeoutException ||
                                  e.cause is java.net.UnknownHostException
                
                // Vérifier aussi dans le message de l'erreur pour les erreurs réseau
                val errorMessage = (e.message ?: "") + (e.cause?.message ?: "") + (e.javaClass.simpleName ?: "")
                // Status codes are found as plain substrings, so any message containing "500"
                // anywhere counts as a network error.
                val isNetworkError = errorMessage.contains("Unable to resolve host", ignoreCase = true) ||
                                     errorMessage.contains("Failed to connect", ignoreCase = true) ||
                                     errorMessage.contains("timeout", ignoreCase = true) ||
                                     errorMessage.contains("Network is unreachable", ignoreCase = true) ||
                                     errorMessage.contains("No address associated with hostname", ignoreCase = true) ||
                                     errorMessage.contains("Connection refused", ignoreCase = true) ||
                                     errorMessage.contains("Connection reset", ignoreCase = true) ||
                                     errorMessage.contains("SocketTimeoutException", ignoreCase = true) ||
                                     errorMessage.contains("ConnectException", ignoreCase = true) ||
                                     errorMessage.contains("UnknownHostException", ignoreCase = true) ||
                                     errorMessage.contains("NetworkException", ignoreCase = true) ||
                                     errorMessage.contains("HttpRequestException", ignoreCase = true) ||
                                     errorMessage.contains("IOException", ignoreCase = true) ||
                                     errorMessage.contains("SocketException", ignoreCase = true) ||
                                     errorMessage.contains("401") || // Unauthorized
                                     errorMessage.contains("403") || // Forbidden
                                     errorMessage.contains("429") || // Too Many Requests (rate limit)
                                     errorMessage.contains("500") || // Internal Server Error
                                     errorMessage.contains("502") || // Bad Gateway
                                     errorMessage.contains("503") || // Service Unavailable
                                     errorMessage.contains("504")    // Gateway Timeout
                
                // Vérifier aussi si c'est une erreur de parsing JSON
                val isJsonParseError = errorMessage.contains("JSON", ignoreCase = true) && !isHttpError && !isNetworkError

                // Only a JSON error that matched no HTTP or network check leaves the flag unset.
                // Every other failure, including unrelated ones, sets it.
                if (!isJsonParseError) {
                    // Marquer que l'API Gemini a rencontré une erreur
                    GeminiApiErrorManager.setError(true)
                }
            }
            
            // Any failure falls back to an empty list, so the local results are still returned.
            emptyList()
        }

        // Si Gemini retourne des résultats, les sauvegarder sur le serveur
        if (geminiResults.isNotEmpty()) {
            // All Gemini results are saved, including ones whose names match local recipes and are
            // dropped from the merge below.
            saveRecipesToServer(geminiResults, context)
        }

        // Fusionner les deux listes en évitant les doublons basés sur le nom de la recette
        val seenNames = mutableSetOf<String>()
        // Local recipes are added first, so they win on a name clash. Names are compared
        // lowercased and trimmed, so "Crêpes " and "crêpes" count as one.
        val mergedList = mutableListOf<Recipe>()

        // Ajouter les recettes locales d'abord
        localResults.forEach { recipe ->
            val normalizedName = recipe.name.lowercase().trim()
            if (!seenNames.contains(normalizedName)) {
                mergedList.add(recipe)
                seenNames.add(normalizedName)
            }
        }

        // Ajouter les résultats de Gemini s'ils ne sont pas déjà présents
        geminiResults.forEach { geminiRecipe ->
            val normalizedName = geminiRecipe.name.lowercase().trim()
            if (!seenNames.contains(normalizedName)) {
                mergedList.add(geminiRecipe)
                seenNames.add(normalizedName)
            }
        }

        return mergedList
    }
    
    /**
     * Renvoie les détails d'une recette spécifique par son identifiant
     */
    fun getRecipeById(id: Int): Recipe? {
        return getAllRecipes().find { it.id == id }
    }
    
    /**
     * Renvoie les recettes suggérées (les six premières)
     */
    fun getPopularRecipes(): List<Recipe> {
        // Which recipes appear depends only on the order returned by getAllRecipes().
        return getAllRecipes().take(6)
    }

    /**
     * Coroutine scope partagée pour les sauvegardes en arrière-plan sur le serveur
     */
    private val saveScope = CoroutineScope(Dispatchers.IO)

    /**
     * Sauvegarde asynchrone des recettes sur le serveur
     */
    private fun saveRecipesToServer(recipes: List<Recipe>, context: Context?) {
        if (recipes.isEmpty()) return
        // The search does not wait for this save, and a failure inside it does not reach the
        // caller.
        saveScope.launch {
            storeRecipes(context, recipes)
        }
    }
}
