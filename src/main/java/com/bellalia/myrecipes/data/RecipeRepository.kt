/*
 * Keeps the app's recipe catalogue in one process-wide object: eight built-in recipes, a list
 * fetched from the recipe server, and an optional Gemini-backed search. getAllRecipes merges the
 * built-in list with the server list by id, and every lookup, filter and search starts from that
 * merged list. The two search methods first match recipes locally by substring, then add Gemini
 * results and drop repeated names. They raise or clear the GeminiApiErrorManager flag depending on
 * how the Gemini call ended, and pass Gemini recipes to a background save. Until a Gemini service
 * is built, searches stay local, and until loadRecipesFromServer succeeds only the built-in
 * recipes are listed.
 */
package com.bellalia.myrecipes.data

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch


/**
 * A singleton, so the Gemini service, the server list and its loaded flag are shared by every
 * caller for the whole process.
 */
object RecipeRepository {
    /**
     * Null means searches skip Gemini entirely and touch no error flag; only
     * initializeGeminiService sets it, and it leaves it null for a missing, blank or placeholder
     * key.
     */
    private var geminiService: GeminiService? = null
    /**
     * Holds the last key passed to initializeGeminiService, including null, blank or placeholder
     * values for which no service was built.
     */
    private var geminiApiKey: String? = null

    /**
     * Created when the object is first used; loadRecipesFromServer gets its recipes through this
     * instance's fetchRecipes call.
     */
    internal val recipeApiService = RecipeApiService()
    /**
     * Each loadRecipesFromServer run replaces the whole list, with an empty list when the run
     * fails; getAllRecipes appends it after the built-in recipes.
     */
    private var serverRecipes: List<Recipe> = emptyList()
    /**
     * Becomes true once the first load attempt finishes, whether it succeeded or not, and nothing
     * here sets it back to false.
     */
    private var serverRecipesLoaded: Boolean = false

    /**
     * The app's own recipes (ids 1-8); the first six are the popular ones. Ingredient names are
     * keys of the dictionary in LocalizationHelper, so English shows them translated.
     */
    private val recipes: List<Recipe> = listOf(
        Recipe(
            id = 1, name = "Блины", description = "Тонкие блины на молоке к завтраку",
            ingredients = listOf(Ingredient("мука", 200.0), Ingredient("молоко", 500.0, "мл"), Ingredient("яйца", 2.0, "шт"), Ingredient("сахар", 30.0), Ingredient("соль", 3.0), Ingredient("растительное масло", 30.0, "мл")),
            instructions = listOf("Взбейте яйца с сахаром и солью.", "Влейте половину молока и постепенно вмешайте муку до однородного теста.", "Добавьте оставшееся молоко и растительное масло, дайте тесту постоять 15 минут.", "Жарьте блины на разогретой сковороде по минуте с каждой стороны."),
            cookingTime = 30, servings = 4, category = RecipeCategory.BREAKFASTS, cuisine = Cuisine.RUSSIAN,
            nutritionPer100g = NutritionInfo(182.0, 5.5, 6.9, 22.5), nutritionPerPortion = NutritionInfo(394.0, 11.9, 14.9, 48.5),
            videoUrl = "https://www.youtube.com/results?search_query=блины+рецепт"
        ),
        Recipe(
            id = 2, name = "Куриный суп с рисом", description = "Лёгкий домашний суп на курином бульоне",
            ingredients = listOf(Ingredient("курица", 500.0), Ingredient("картофель", 300.0), Ingredient("морковь", 100.0), Ingredient("лук", 100.0), Ingredient("рис", 60.0), Ingredient("вода", 2000.0, "мл"), Ingredient("соль", 10.0), Ingredient("лавровый лист", 2.0, "шт"), Ingredient("укроп", 10.0)),
            instructions = listOf("Залейте курицу водой, доведите до кипения, снимите пену и варите 30 минут.", "Выньте курицу, отделите мясо от костей и верните его в бульон.", "Добавьте нарезанные картофель, морковь, лук и промытый рис, варите 20 минут.", "Посолите, положите лавровый лист и варите ещё 5 минут.", "Подавайте, посыпав рубленым укропом."),
            cookingTime = 60, servings = 6, category = RecipeCategory.SOUPS, cuisine = Cuisine.RUSSIAN,
            nutritionPer100g = NutritionInfo(48.0, 3.0, 2.3, 3.6), nutritionPerPortion = NutritionInfo(245.0, 15.5, 12.0, 18.7)
        ),
        Recipe(
            id = 3, name = "Плов", description = "Рассыпчатый плов с говядиной и морковью в казане",
            ingredients = listOf(Ingredient("рис", 500.0), Ingredient("говядина", 600.0), Ingredient("морковь", 500.0), Ingredient("лук", 300.0), Ingredient("растительное масло", 150.0, "мл"), Ingredient("чеснок", 40.0), Ingredient("вода", 800.0, "мл"), Ingredient("соль", 15.0)),
            instructions = listOf("Обжарьте мясо кусочками в разогретом масле до корочки.", "Добавьте лук полукольцами, затем морковь соломкой и жарьте 10 минут.", "Залейте водой, посолите и тушите 30 минут.", "Выложите промытый рис ровным слоем, положите чеснок и долейте воду на 1,5 см выше риса.", "Готовьте под крышкой на слабом огне 30 минут, затем перемешайте."),
            cookingTime = 90, servings = 6, category = RecipeCategory.HOT_DISHES, cuisine = Cuisine.UZBEK,
            nutritionPer100g = NutritionInfo(157.0, 5.5, 7.9, 16.0), nutritionPerPortion = NutritionInfo(758.0, 26.7, 38.1, 77.6),
            videoUrl = "https://www.youtube.com/results?search_query=плов+рецепт"
        ),
        Recipe(
            id = 4, name = "Паста с помидорами и базиликом", description = "Макароны с томатным соусом, чесноком и сыром",
            ingredients = listOf(Ingredient("макароны", 300.0), Ingredient("помидоры", 400.0), Ingredient("чеснок", 10.0), Ingredient("оливковое масло", 30.0, "мл"), Ingredient("базилик", 15.0), Ingredient("сыр", 50.0), Ingredient("соль", 5.0)),
            instructions = listOf("Отварите макароны в подсоленной воде до состояния аль денте.", "Обжарьте рубленый чеснок на оливковом масле, добавьте нарезанные помидоры и тушите 10 минут.", "Смешайте макароны с соусом и листьями базилика.", "Подавайте, посыпав тёртым сыром."),
            cookingTime = 25, servings = 3, category = RecipeCategory.HOT_DISHES, cuisine = Cuisine.ITALIAN,
            nutritionPer100g = NutritionInfo(197.0, 6.1, 6.1, 28.6), nutritionPerPortion = NutritionInfo(533.0, 16.6, 16.4, 77.1)
        ),
        Recipe(
            id = 5, name = "Шарлотка с яблоками", description = "Пышный яблочный пирог с корицей",
            ingredients = listOf(Ingredient("яблоко", 600.0), Ingredient("яйца", 4.0, "шт"), Ingredient("сахар", 200.0), Ingredient("мука", 200.0), Ingredient("масло", 10.0), Ingredient("корица", 3.0)),
            instructions = listOf("Разогрейте духовку до 180 °C и смажьте форму маслом.", "Взбейте яйца с сахаром в пышную массу и вмешайте муку.", "Нарежьте яблоки дольками, выложите в форму и посыпьте корицей.", "Залейте яблоки тестом и выпекайте 40 минут до золотистой корочки."),
            cookingTime = 60, servings = 8, category = RecipeCategory.BAKING, cuisine = Cuisine.RUSSIAN,
            nutritionPer100g = NutritionInfo(182.0, 4.0, 3.0, 33.2), nutritionPerPortion = NutritionInfo(276.0, 6.1, 4.5, 50.3)
        ),
        Recipe(
            id = 6, name = "Масала-чай", description = "Пряный чай с молоком и имбирём",
            ingredients = listOf(Ingredient("вода", 250.0, "мл"), Ingredient("молоко", 250.0, "мл"), Ingredient("чай", 10.0), Ingredient("имбирь", 15.0), Ingredient("корица", 3.0), Ingredient("перец черный", 1.0), Ingredient("сахар", 20.0)),
            instructions = listOf("Доведите воду до кипения с имбирём, корицей и перцем.", "Добавьте чай и варите 2 минуты.", "Влейте молоко, добавьте сахар и снова доведите до кипения.", "Процедите и разлейте по чашкам."),
            cookingTime = 15, servings = 2, category = RecipeCategory.DRINKS, cuisine = Cuisine.INDIAN,
            nutritionPer100g = NutritionInfo(46.0, 1.4, 1.5, 6.8), nutritionPerPortion = NutritionInfo(126.0, 3.9, 4.1, 18.6)
        ),
        Recipe(
            id = 7, name = "Брускетта с помидорами", description = "Хрустящий хлеб с помидорами, чесноком и базиликом",
            ingredients = listOf(Ingredient("хлеб", 200.0), Ingredient("помидоры", 300.0), Ingredient("чеснок", 10.0), Ingredient("оливковое масло", 30.0, "мл"), Ingredient("базилик", 10.0), Ingredient("соль", 3.0)),
            instructions = listOf("Нарежьте хлеб ломтиками и подсушите на сковороде.", "Натрите ломтики чесноком.", "Нарежьте помидоры кубиками и смешайте с базиликом, солью и оливковым маслом.", "Выложите помидоры на хлеб и сразу подавайте."),
            cookingTime = 15, servings = 4, category = RecipeCategory.SNACKS, cuisine = Cuisine.ITALIAN,
            nutritionPer100g = NutritionInfo(157.0, 3.4, 6.6, 21.2), nutritionPerPortion = NutritionInfo(218.0, 4.7, 9.1, 29.3)
        ),
        Recipe(
            id = 8, name = "Клубника в шоколаде", description = "Ягоды в тёмном шоколаде с миндалём",
            ingredients = listOf(Ingredient("клубника", 400.0), Ingredient("шоколад", 150.0), Ingredient("миндаль", 30.0)),
            instructions = listOf("Промойте и тщательно обсушите клубнику.", "Растопите шоколад на водяной бане.", "Обмакните ягоды в шоколад и обсыпьте рубленым миндалём.", "Уберите в холодильник на 20 минут, чтобы шоколад застыл."),
            cookingTime = 30, servings = 4, category = RecipeCategory.SWEET, cuisine = Cuisine.FRENCH,
            nutritionPer100g = NutritionInfo(199.0, 3.1, 12.2, 18.3), nutritionPerPortion = NutritionInfo(289.0, 4.5, 17.7, 26.6)
        )
    )

    /**
     * Builds the Gemini service from a key and optional proxy settings. Calling it again replaces
     * the previous service, and a rejected key drops it, which turns Gemini search off.
     */
    fun initializeGeminiService(apiKey: String? = null, proxyConfig: ConfigReader.ProxyConfig? = null) {
        geminiApiKey = apiKey
        // Используем реальный сервис, если ключ предоставлен и не равен placeholder
        geminiService = if (apiKey != null && apiKey.isNotBlank() && apiKey != "YOUR_GEMINI_API_KEY") {
            GeminiService(apiKey, proxyConfig)
        } else {
            null
        }
    }

    /**
     * Chooses the key and proxy settings from the device, then delegates to
     * initializeGeminiService; it has to run before the searches if Gemini results are wanted.
     */
    suspend fun initializeGeminiServiceFromContext(context: Context) {
        // Пытаемся загрузить API ключ из настроек (выбор пользователя) или из ConfigReader
        val settingsManager = SettingsManager(context)
        // A key the user entered in settings wins over the one read by ConfigReader; a null, empty
        // or whitespace-only user key falls back to ConfigReader.
        val userApiKey = settingsManager.getGeminiApiKey()
        val apiKey = if (!userApiKey.isNullOrBlank()) {
            // Если пользователь указал свой ключ в настройках, используем его
            userApiKey
        } else {
            // Иначе используем ключ из ConfigReader
            ConfigReader.readGeminiApiKey(context)
        }
        
        // Читаем настройки прокси из ConfigReader (если есть)
        val proxyConfig = ConfigReader.readProxyConfigAsync(context)
        
        // The chosen key still goes through the blank and placeholder checks there, so a missing
        // fallback key leaves Gemini disabled.
        initializeGeminiService(apiKey, proxyConfig)
    }

    /**
     * Returns a new list on every call: the built-in recipes in their declared order, then server
     * recipes whose ids are not taken yet. For example, if the server returns ids 3, 9 and 9, the
     * result holds built-in ids 1 to 8 plus only the first server recipe with id 9. The server's
     * id 3 is dropped in favour of the built-in Плов.
     */
    fun getAllRecipes(): List<Recipe> {
        // Убираем дубликаты по ID
        // Приоритет: локальные рецепты
        val result = mutableListOf<Recipe>()
        // Records every id already placed, so each id appears only once in the result.
        val seenIds = mutableSetOf<Int>()
        
        // Сначала добавляем локальные рецепты (они приоритетнее)
        for (recipe in recipes) {
            result.add(recipe)
            seenIds.add(recipe.id)
        }
        
        // Затем добавляем серверные рецепты только если их ID еще не встречался
        for (recipe in serverRecipes) {
            // This check drops repeated ids within the server list itself, not only ids that clash
            // with built-in recipes.
            if (!seenIds.contains(recipe.id)) {
                result.add(recipe)
                seenIds.add(recipe.id)
            }
        }
        
        return result
    }
    
    /**
     * Fetches the server catalogue and replaces serverRecipes. A failed Result and a thrown
     * exception are both absorbed: each leaves an empty server list and sets the loaded flag, so
     * callers never see an error from this method.
     */
    suspend fun loadRecipesFromServer(context: Context? = null) {
        try {
            val recipesResult = recipeApiService.fetchRecipes()
            if (recipesResult.isSuccess) {
                // Cannot throw here, because isSuccess was checked just above.
                val loadedRecipes = recipesResult.getOrThrow()
                // The server list is replaced rather than merged, so recipes from an earlier load
                // disappear when this response leaves them out.
                serverRecipes = loadedRecipes
                serverRecipesLoaded = true
                android.util.Log.d("RecipeRepository", "Загружено ${loadedRecipes.size} рецептов с сервера")
            } else {
                // Если не удалось загрузить с сервера, используем пустой список
                val error = recipesResult.exceptionOrNull()
                android.util.Log.w("RecipeRepository", "Не удалось загрузить рецепты с сервера: ${error?.message}")
                // Clearing the list instead of keeping the old one means a failed reload also
                // removes server recipes from an earlier successful load.
                serverRecipes = emptyList()
                serverRecipesLoaded = true
            }
        } catch (e: Exception) {
            // Если произошла ошибка, используем пустой список
            android.util.Log.e("RecipeRepository", "Ошибка при загрузке рецептов с сервера", e)
            // Exceptions thrown by fetchRecipes itself, instead of being wrapped in a failed
            // Result, land here with the same outcome.
            serverRecipes = emptyList()
            serverRecipesLoaded = true
        }
    }
    
    /**
     * Reports whether any load attempt has finished, not whether it succeeded; an empty list left
     * by a failure still gives true.
     */
    fun areServerRecipesLoaded(): Boolean = serverRecipesLoaded

    fun getRecipesByCategory(category: RecipeCategory): List<Recipe> {
        // Keeps the order of getAllRecipes, so matching built-in recipes come before matching
        // server ones; a category with no recipes gives an empty list.
        return getAllRecipes()
            .filter { it.category == category }
    }


    /**
     * Combines a local text search with an optional Gemini search. It returns local matches first,
     * then Gemini recipes with new names. Gemini failures are swallowed after the error flag is
     * updated, so local results are still returned.
     */
    suspend fun searchRecipes(query: String, context: Context? = null): List<Recipe> {
        // A blank or whitespace-only query skips Gemini and returns the full merged catalogue.
        if (query.isBlank()) {
            return getAllRecipes()
        }
        // Kotlin's lowercase() does not depend on the device locale, and Cyrillic compares
        // case-insensitively; for example "Чай" becomes "чай" and matches Масала-чай by its name
        // and by its ingredient "чай".
        val lowerQuery = query.lowercase()
        
        // Шаг 1: Локальный поиск в загруженных рецептах по названию, описанию и ингредиентам
        val localResults = getAllRecipes().filter {
            // A plain substring test on the name, the description or any ingredient name. The
            // query is not split into words, so "суп рис" matches only text that contains exactly
            // that phrase and matches none of the built-in recipes.
            it.name.lowercase().contains(lowerQuery) ||
            it.description.lowercase().contains(lowerQuery) ||
            it.ingredients.any { ingredient -> ingredient.name.lowercase().contains(lowerQuery) }
        }
        
        // Шаг 2: Дополнительно ищем через Gemini API
        val geminiResults = try {
            // With no service configured the Gemini step yields nothing and leaves the error flag
            // as it was.
            if (geminiService != null) {
                // Gemini gets the query as typed, not the lowercased copy used for local matching.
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
                // Counts the exception or its direct cause as a connection failure when it has one
                // of these IO or socket types; deeper causes are not inspected.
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
                // The combined text joins the message, the cause's message and the class name, and
                // this test looks for network phrases and HTTP status numbers as plain substrings.
                // A SocketTimeoutException with a null message matches through its class name. The
                // status numbers count wherever those digits appear in the text.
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
                    // Reached for every failure with a configured service, except one whose text
                    // mentions JSON with no connection sign. A parse error "Unexpected JSON token"
                    // with no IO cause leaves the flag alone. "JSON read timeout" and an
                    // IllegalStateException "boom" both raise it.
                    GeminiApiErrorManager.setError(true)
                }
            }
            // Any caught failure ends the Gemini step with no recipes, so the result falls back to
            // local matches.
            emptyList()
        }
        
        // Шаг 3: Если Gemini вернул рецепты, сохраняем их на сервер
        if (geminiResults.isNotEmpty()) {
            // Every Gemini recipe is passed on, including ones that the name check below drops as
            // duplicates; the save runs in the background and this method does not wait for it.
            saveRecipesToServer(geminiResults, context)
        }
        
        // Шаг 4: Объединяем результаты (локальные + Gemini), убирая дубликаты по названию
        val combinedResults = mutableListOf<Recipe>()
        // Names are compared after lowercasing and trimming, so a Gemini " плов " is dropped when
        // a local match named "Плов" exists; two local matches with the same name also collapse to
        // the first one.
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
            // Each Gemini recipe is checked against local names and against earlier Gemini
            // recipes, so the first Gemini recipe with a given name wins.
            if (!seenNames.contains(normalizedName)) {
                combinedResults.add(recipe)
                seenNames.add(normalizedName)
            }
        }
        
        // Local matches keep their catalogue order, followed by new Gemini recipes in the order
        // the service returned them.
        return combinedResults
    }
    
    /**
     * Recherche de recettes par ingrédients.
     * Combine les résultats statiques locaux avec ceux de l'IA Gemini.
     * Si Gemini échoue, ne renvoie que les résultats locaux.
     */
    suspend fun searchRecipesByIngredients(ingredients: List<String>, context: Context? = null): List<Recipe> {
        // An empty ingredient list skips all searching and returns the full merged catalogue.
        if (ingredients.isEmpty()) return getAllRecipes()
        
        // Normaliser les ingrédients de l'utilisateur
        val normalizedIngredients = ingredients.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (normalizedIngredients.isEmpty()) return recipes
        
        // Rechercher dans les recettes locales
        val localResults = getAllRecipes().filter { recipe ->
            normalizedIngredients.any { ingredient ->
                recipe.ingredients.any { recipeIngredient ->
                    val recipeIngredientName = recipeIngredient.name.lowercase()
                    // Matches in both directions: the user's entry inside the recipe's ingredient
                    // name, or that name inside the user's entry. Among built-in recipes, "масло"
                    // matches Блины, Плов, Паста, Шарлотка and Брускетта. "сливочное масло"
                    // matches only Шарлотка, because it contains that recipe's ingredient "масло".
                    // One matching ingredient is enough to keep a recipe.
                    recipeIngredientName.contains(ingredient) || ingredient.contains(recipeIngredientName)
                }
            }
        }

        // Récupérer les résultats de l'IA si disponible
        // En cas d'erreur Gemini, on retourne uniquement les résultats locaux
        val geminiResults = try {
            if (geminiService != null) {
                // Gemini receives the trimmed, lowercased list with blank entries removed, not the
                // caller's original strings.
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
                // Same type test as in searchRecipes: the exception or its direct cause having an
                // IO or socket type counts as a network failure.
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
                // Repeats the phrase and status-number test from searchRecipes over the message,
                // the cause's message and the class name; the two copies are separate, so changing
                // one does not change the other.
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

                // As in searchRecipes, the flag is raised for any failure except one whose text
                // mentions JSON with no network or IO sign.
                if (!isJsonParseError) {
                    // Marquer que l'API Gemini a rencontré une erreur
                    GeminiApiErrorManager.setError(true)
                }
            }
            
            emptyList()
        }

        // Si Gemini retourne des résultats, les sauvegarder sur le serveur
        if (geminiResults.isNotEmpty()) {
            // All Gemini results are saved in the background before the merge, including those
            // that the name check then drops.
            saveRecipesToServer(geminiResults, context)
        }

        // Fusionner les deux listes en évitant les doublons basés sur le nom de la recette
        val seenNames = mutableSetOf<String>()
        // Merges by lowercased, trimmed name with local matches first, so the rules and example
        // from searchRecipes apply unchanged.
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
        // Searches the merged list, so a built-in recipe wins over a server recipe with the same
        // id; returns null for an id nobody has, such as 0 before any server load.
        return getAllRecipes().find { it.id == id }
    }
    
    /**
     * Renvoie les recettes suggérées (les six premières)
     */
    fun getPopularRecipes(): List<Recipe> {
        // Built-in recipes always come first in getAllRecipes and there are eight of them, so this
        // always returns built-in ids 1 to 6, whatever the server sends.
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
        // Returns at once for an empty list, so no coroutine is launched.
        if (recipes.isEmpty()) return
        // Launches on saveScope, an IO-dispatcher scope not tied to the caller, so the save
        // outlives the search call and its errors never reach the search result.
        saveScope.launch {
            // Takes the context first and the list second, so Kotlin resolves it to a different
            // function with that parameter order, not to this private method; it is not a
            // recursive call.
            saveRecipesToServer(context, recipes)
        }
    }
}
