package com.bellalia.myrecipes.data

import android.content.Context

object RecipeRepository {
    private var geminiService: GeminiService? = null
    private var geminiApiKey: String? = null

    private val recipeApiService = RecipeApiService()
    private var serverRecipes: List<Recipe> = emptyList()
    private var serverRecipesLoaded: Boolean = false

    fun initializeGeminiService(apiKey: String? = null, proxyConfig: ConfigReader.ProxyConfig? = null) {
        geminiApiKey = apiKey
        // Используем реальный сервис, если ключ предоставлен и не равен placeholder
        geminiService = if (apiKey != null && apiKey.isNotBlank() && apiKey != "YOUR_GEMINI_API_KEY") {
            GeminiService(apiKey, proxyConfig)
        } else {
            null
        }
    }

    suspend fun initializeGeminiServiceFromContext(context: Context) {
        // Пытаемся загрузить API ключ из настроек (выбор пользователя) или из ConfigReader
        val settingsManager = SettingsManager(context)
        val userApiKey = settingsManager.getGeminiApiKey()
        // A blank user setting counts as unset and falls back to the key from ConfigReader.
        val apiKey = if (!userApiKey.isNullOrBlank()) {
            // Если пользователь указал свой ключ в настройках, используем его
            userApiKey
        } else {
            // Иначе используем ключ из ConfigReader
            ConfigReader.readGeminiApiKey(context)
        }
        
        // Читаем настройки прокси из ConfigReader (если есть)
        val proxyConfig = ConfigReader.readProxyConfigAsync(context)
        
        initializeGeminiService(apiKey, proxyConfig)
    }

    fun getAllRecipes(): List<Recipe> {
        // Убираем дубликаты по ID
        // Приоритет: локальные рецепты
        val result = mutableListOf<Recipe>()
        val seenIds = mutableSetOf<String>()
        
        // Сначала добавляем локальные рецепты (они приоритетнее)
        for (recipe in recipes) {
            result.add(recipe)
            seenIds.add(recipe.id)
        }
        
        // Затем добавляем серверные рецепты только если их ID еще не встречался
        for (recipe in serverRecipes) {
            // Local recipes come first and claim their IDs, so a server recipe with the same ID is
            // dropped; within the server list, the first entry with a given ID wins.
            if (!seenIds.contains(recipe.id)) {
                result.add(recipe)
                seenIds.add(recipe.id)
            }
        }
        
        return result
    }
    
    suspend fun loadRecipesFromServer(context: Context? = null) {
        try {
            val recipesResult = recipeApiService.fetchRecipes()
            if (recipesResult.isSuccess) {
                val loadedRecipes = recipesResult.getOrThrow()
                serverRecipes = loadedRecipes
                // The loaded flag is set on success, on a failed result and on an exception alike,
                // so it means an attempt finished, not that recipes arrived.
                serverRecipesLoaded = true
                android.util.Log.d("RecipeRepository", "Загружено ${loadedRecipes.size} рецептов с сервера")
            } else {
                // Если не удалось загрузить с сервера, используем пустой список
                val error = recipesResult.exceptionOrNull()
                android.util.Log.w("RecipeRepository", "Не удалось загрузить рецепты с сервера: ${error?.message}")
                serverRecipes = emptyList()
                serverRecipesLoaded = true
            }
        } catch (e: Exception) {
            // Если произошла ошибка, используем пустой список
            android.util.Log.e("RecipeRepository", "Ошибка при загрузке рецептов с сервера", e)
            serverRecipes = emptyList()
            serverRecipesLoaded = true
        }
    }
    
    fun areServerRecipesLoaded(): Boolean = serverRecipesLoaded

    fun getRecipesByCategory(category: RecipeCategory): List<Recipe> {
        return getAllRecipes()
            .filter { it.category == category }
    }


    suspend fun searchRecipes(query: String, context: Context? = null): List<Recipe> {
        // A blank query returns every recipe and never calls Gemini or saves anything.
        if (query.isBlank()) {
            return getAllRecipes()
        }
        val lowerQuery = query.lowercase()
        
        // Шаг 1: Локальный поиск в загруженных рецептах по названию, описанию и ингредиентам
        val localResults = getAllRecipes().filter {
            it.name.lowercase().contains(lowerQuery) ||
            it.description.lowercase().contains(lowerQuery) ||
            it.ingredients.any { ingredient -> ingredient.name.lowercase().contains(lowerQuery) }
        }
        
        // Шаг 2: Дополнительно ищем через Gemini API
        val geminiResults = try {
            if (geminiService != null) {
                val results = geminiService!!.searchRecipes(query)
                // Очищаем флаг недоступности только при успешном запросе
                GeminiApiErrorManager.clearError()
                results
            } else {
                // Не показываем уведомление, если API ключ не настроен - это нормально
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            
            // Помечаем, что API недоступен (показываем баннер)
            // Только если API ключ задан (если его нет, это не ошибка подключения)
            if (geminiService != null) {
                // Only the exception and its direct cause are checked by type; deeper causes are
                // reached only through the message text below.
                val isConnectionError = e is java.io.IOException || 
                    e is java.net.SocketException ||
                    e is java.net.ConnectException ||
                    e is java.net.SocketTimeoutException ||
                    e is java.net.UnknownHostException ||
                    e.cause is java.io.IOException ||
                    e.cause is java.net.SocketException ||
                    e.cause is java.net.ConnectException ||
                    e.cause is java.net.SocketTimeoutException ||
                    e.cause is java.net.UnknownHostException
                
                // Также проверяем сообщение об ошибке
                val errorMessage = "${e.message ?: ""}${e.cause?.message ?: ""}${e.javaClass.simpleName ?: ""}"
                // The checked text joins the exception message, the cause message and the class
                // name, so a keyword in any of them counts. Status codes are matched as digit
                // substrings with case kept.
                val hasConnectionErrorInMessage = errorMessage.contains("Unable to resolve host", ignoreCase = true) ||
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
                    // HTTP ошибки, которые указывают на проблемы с сервером
                    errorMessage.contains("401", ignoreCase = false) || // Unauthorized
                    errorMessage.contains("403", ignoreCase = false) || // Forbidden
                    errorMessage.contains("429", ignoreCase = false) || // Too Many Requests
                    errorMessage.contains("500", ignoreCase = false) || // Internal Server Error
                    errorMessage.contains("502", ignoreCase = false) || // Bad Gateway
                    errorMessage.contains("503", ignoreCase = false) || // Service Unavailable
                    errorMessage.contains("504", ignoreCase = false)    // Gateway Timeout
                
                // Ошибка JSON без признаков ошибки подключения считается ошибкой разбора ответа
                val isJsonError = errorMessage.contains("JSON", ignoreCase = true) &&
                    !(isConnectionError || hasConnectionErrorInMessage)
                
                // Показываем баннер при любой ошибке, кроме ошибки разбора JSON
                if (!isJsonError) {
                    // The banner is raised for every failure except one that mentions JSON without
                    // any connection sign. For example, "JSON parse error" alone sets nothing,
                    // while "timeout reading JSON" sets it.
                    GeminiApiErrorManager.setError(true)
                }
            }
            // Any failure yields no Gemini results, so the search still returns the local matches.
            emptyList()
        }
        
        // Шаг 3: Если Gemini вернул рецепты, сохраняем их на сервер
        if (geminiResults.isNotEmpty()) {
            // Saving runs before merging, so all Gemini results are sent, including ones later
            // dropped as name duplicates.
            saveRecipesToServer(geminiResults, context)
        }
        
        // Шаг 4: Объединяем результаты (локальные + Gemini), убирая дубликаты по названию
        val combinedResults = mutableListOf<Recipe>()
        // Duplicates here are found by lowercased, trimmed name, not by ID as in getAllRecipes.
        // For example, " Borscht" and "borscht" collapse into one entry, and a local result beats
        // a Gemini one.
        val seenNames = mutableSetOf<String>()
        
        // Сначала добавляем локальные результаты
        localResults.forEach { recipe ->
            val normalizedName = recipe.name.lowercase().trim()
            if (!seenNames.contains(normalizedName)) {
                combinedResults.add(recipe)
                seenNames.add(normalizedName)
            }
        }
        
        // Затем добавляем результаты от Gemini (убираем дубликаты)
        geminiResults.forEach { recipe ->
            val normalizedName = recipe.name.lowercase().trim()
            if (!seenNames.contains(normalizedName)) {
                combinedResults.add(recipe)
                seenNames.add(normalizedName)
            }
        }
        
        return combinedResults
    }
    
}
