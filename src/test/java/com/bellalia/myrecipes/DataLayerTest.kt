/*
 * Calls repository, manager and service methods directly and checks their results, under the same
 * MainActivity rule and cleanup as the UI tests. Gemini, the recipe web API and auth are answered
 * on 127.0.0.1. withProperty sets a system property for one block, and withServer starts a
 * one-reply HTTP server for one block. Together they let a test point the myrecipes.api.url or
 * myrecipes.gemini.url property at a fixed reply.
 */
package com.bellalia.myrecipes

import com.bellalia.myrecipes.data.AIRecipeResult
import com.bellalia.myrecipes.data.AIService
import com.bellalia.myrecipes.data.AuthManager
import com.bellalia.myrecipes.data.ConfigReader
import com.bellalia.myrecipes.data.CookingHistoryManager
import com.bellalia.myrecipes.data.Cuisine
import com.bellalia.myrecipes.data.GeminiApiErrorManager
import com.bellalia.myrecipes.data.Ingredient
import com.bellalia.myrecipes.data.RecipeApiService
import com.bellalia.myrecipes.data.RecipeCategory
import com.bellalia.myrecipes.data.RecipeRepository
import com.bellalia.myrecipes.data.SettingsManager
import com.bellalia.myrecipes.data.UserRecipesManager
import com.bellalia.myrecipes.utils.TranslationService
import com.bellalia.myrecipes.utils.translateIngredient
import com.bellalia.myrecipes.utils.translateText
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandIns

/** The data layer as the screens call it, against the stand-ins of stubs/. */
class DataLayerTest : AppTest() {

    /**
     * This saves a user key and rebuilds the repository's Gemini service from it. resetState later
     * clears both.
     */
    private fun useGeminiKey() = runBlocking {
        SettingsManager(context).setGeminiApiKey("test-key")
        RecipeRepository.initializeGeminiServiceFromContext(context)
    }

    private inline fun <T> withProperty(name: String, value: String, block: () -> T): T {
        val old = System.getProperty(name)
        System.setProperty(name, value)
        // The finally block puts the old value back even when block throws, so a failed assertion
        // does not leave the URL redirected for later tests.
        try { return block() } finally { System.setProperty(name, old) }
    }

    /** A server on 127.0.0.1 that answers every request with [body]; [block] gets its base URL. */
    private inline fun <T> withServer(body: String, block: (String) -> T): T {
        // Port 0 lets the system pick a free port, and the chosen port is read from server.address
        // to build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            // The length is the byte count in UTF-8, the default of toByteArray, not the string
            // length, because Cyrillic characters take two bytes each.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try { return block("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
    }

    /**
     * Counts the recipes with exactly this name among the web API's search results, so a rise in
     * the count shows that a new save happened.
     */
    private fun savedCount(name: String) = runBlocking { RecipeApiService().fetchRecipes(search = name).getOrThrow().count { it.name == name } }

    @Test fun textSearch_matchesLocally_addsGeminiWithoutNameDuplicates_andSavesThemToWebApi() {
        runBlocking {
            assertEquals("YOUR_GEMINI_API_KEY", ConfigReader.readGeminiApiKey(context))
            RecipeRepository.initializeGeminiServiceFromContext(context) // the asset's placeholder: no Gemini
            suspend fun ids(query: String) = RecipeRepository.searchRecipes(query, context).map { it.id }
            assertTrue(1 in ids("завтрак")) // description
            val ginger = ids("ИМБИРЬ") // ingredient, any case
            assertTrue(6 in ginger && 1 !in ginger)
            assertTrue(ids("Масала-чай").let { 6 in it && it.all { id -> id > 0 } }) // name; no Gemini recipe (negative id)
        }
        // The count is taken before Gemini is on, so a Gemini result saved to the web API shows as
        // a rise in the count.
        val before = savedCount("Блюдо: Масала-чай")
        useGeminiKey()
        val found = runBlocking { RecipeRepository.searchRecipes("Масала-чай", context) }
        // Filtering by "Масала" leaves the local recipe first and the Gemini one, prefixed "Блюдо:
        // ", second. No second plain "Масала-чай" appears.
        assertEquals(listOf("Масала-чай", "Блюдо: Масала-чай"), found.map { it.name }.filter { "Масала" in it })
        assertEquals(6, found.single { it.name == "Масала-чай" }.id)
        // The save can finish after searchRecipes returns, so the count is polled for up to ten
        // seconds.
        rule.waitUntil(10_000) { savedCount("Блюдо: Масала-чай") > before }
    }

    @Test fun ingredientSearch_matchesSubstringsBothWays_blankInputGivesLocalRecipes() = runBlocking {
        RecipeRepository.loadRecipesFromServer(context)
        // Queries are trimmed and case is ignored, so "ЯЙЦ " finds names containing "яйц". A match
        // also counts the other way: an ingredient name inside "свежая клубника" matches too.
        val found = RecipeRepository.searchRecipesByIngredients(listOf("ЯЙЦ ", "свежая клубника"), context)
        assertTrue(found.map { it.id }.containsAll(listOf(1, 5, 8)) && found.none { it.id == 3 })
        assertTrue(found.all { r -> r.ingredients.any { "яйц" in it.name || it.name in "свежая клубника" } })
        assertTrue(RecipeRepository.getAllRecipes().any { it.id == 101 })
        // Queries that are blank after trimming give local recipes 1 to 8 in id order, not an
        // empty list.
        assertEquals((1..8).toList(), RecipeRepository.searchRecipesByIngredients(listOf(" ", ""), context).map { it.id })
    }

    @Test fun serverRecipes_joinAllRecipesById_localWinsOnEqualId() {
        // Waiting here keeps the screen's own load from overwriting the list this test loads next.
        rule.waitUntil(10_000) { RecipeRepository.areServerRecipesLoaded() } // the main screen's own load is over
        val n = """{"calories":1,"proteins":1,"fats":1,"carbs":1}"""
        val row = { id: Int, name: String ->
            """{"id":$id,"name":"$name","description":"","ingredients":[],"instructions":[],"cookingTime":5,"servings":1,""" +
                """"category":"SOUPS","cuisine":"OTHER","nutritionPer100g":$n,"nutritionPerPortion":$n}"""
        }
        runBlocking {
            try {
                // The reply holds id 1, which clashes with local recipe 1 "Блины", and id 500,
                // which is new.
                withServer("""{"success":true,"message":"ok","data":[${row(1, "Подмена")},${row(500, "Новый")}]}""") { url ->
                    withProperty("myrecipes.api.url", "$url/api") { RecipeRepository.loadRecipesFromServer(context) }
                }
                assertEquals("Блины", RecipeRepository.getAllRecipes().single { it.id == 1 }.name)
                assertEquals("Новый", RecipeRepository.getRecipeById(500)?.name)
            } finally {
                // This reloads from the default URL, so later tests see the usual server list
                // again.
                RecipeRepository.loadRecipesFromServer(context)
            }
        }
        val ids = RecipeRepository.getAllRecipes().map { it.id }
        // Local recipes come first and server recipes after them. Recipe 500 is gone after the
        // reload, so a load replaces the server recipes rather than adding to them.
        assertEquals((1..8).toList(), ids.take(8))
        assertTrue(ids.containsAll(listOf(101, 102)) && 500 !in ids)
    }

    @Test fun geminiErrorFlag_setByConnectionFailure_notByJsonOnlyFailure_clearedBySuccess() {
        useGeminiKey()
        // The port is closed at once, so connecting to it is refused and the call fails at the
        // connection.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val error = GeminiApiErrorManager.hasError
        runBlocking {
            withProperty("myrecipes.gemini.url", "http://127.0.0.1:$closedPort") {
                // Even with Gemini unreachable, local recipe 3 is still returned, and the flag is
                // raised.
                assertTrue(RecipeRepository.searchRecipes("плов", context).any { it.id == 3 })
                assertTrue(error.value)
                GeminiApiErrorManager.clearError()
                // Clearing the flag first shows that the ingredient search raises it on its own.
                assertTrue(RecipeRepository.searchRecipesByIngredients(listOf("рис"), context).any { it.id == 3 })
                assertTrue(error.value)
            }
            // Outside withProperty the default Gemini URL is back, and this successful call lowers
            // the flag.
            RecipeRepository.searchRecipesByIngredients(listOf("проверка флага"), context)
            assertFalse(error.value)
            // This is a well-formed Gemini reply whose text is not JSON. Parsing fails, but the
            // flag stays down because the connection itself worked.
            val notJson = """{"candidates":[{"content":{"parts":[{"text":"Извините, рецептов нет"}]}}]}"""
            withServer(notJson) { url ->
                withProperty("myrecipes.gemini.url", url) {
                    assertTrue(RecipeRepository.searchRecipes("плов", context).any { it.id == 3 })
                }
            }
            assertFalse(error.value)
        }
    }

    @Test fun emailAccount_register_login_wrongPassword_secondRegistration_reset() = runBlocking {
        val auth = AuthManager(context)
        // nanoTime makes the address unique, so repeated runs never meet an email that is already
        // registered.
        val email = "t3-${System.nanoTime()}@example.com"
        try {
            val user = auth.registerWithEmail(email, "secret1", "Анна").getOrThrow()
            assertEquals(listOf(user.id, "Анна", email, "EMAIL"), auth.currentUserFlow.first()!!.run { listOf(id, name, this.email, authProvider.name) })
            assertTrue(auth.registerWithEmail(email, "secret2", "Борис").isFailure)
            assertEquals("Неверный пароль", auth.signInWithEmail(email, "wrong").exceptionOrNull()?.message)
            assertTrue(auth.signInWithEmail("x$email", "secret1").isFailure)
            assertTrue(email in auth.requestPasswordReset(email).getOrThrow())
            // The reset token is the text after the last ": " in the newest log line that mentions
            // this email.
            val token = StandIns.log.last { email in it }.substringAfterLast(": ")
            auth.resetPassword(token, "newpass1").getOrThrow()
            // A token works only once.
            assertTrue(auth.resetPassword(token, "newpass2").isFailure)
            assertTrue(auth.signInWithEmail(email, "secret1").isFailure)
            assertEquals(user.id, auth.signInWithEmail(email, "newpass1").getOrThrow().id)
        } finally {
            // Signing out in finally keeps the next test from starting signed in.
            auth.signOut()
        }
    }

    @Test fun aiService_openAIImageWithKey_freeImageWithout_andVideoLink() = runBlocking {
        val image = AIService("sk-test").generateRecipeImage("Плов", "рис с мясом")
        assertTrue(image, image!!.startsWith("https://images.example/") && "plov-ris-s-myasom" in image)
        // The name is one query value: its "&" must not end it.
        val video = "https://www.youtube.com/results?search_query=Fish+%26+chips+рецепт+видео"
        assertEquals(video, AIService().generateRecipeVideo("Fish & chips"))
        assertEquals(
            AIRecipeResult("https://source.unsplash.com/800x600/?food,Fish+%26+chips", video),
            AIService().generateFullRecipeWithAI("Fish & chips", listOf("рыба"), RecipeCategory.HOT_DISHES, Cuisine.OTHER)
        )
    }

    @Test fun fetchRecipes_sendsPagingAndFiltersAsQueryParameters() = runBlocking {
        val api = RecipeApiService()
        suspend fun ids(limit: Int = 1000, offset: Int = 0, category: String? = null, cuisine: String? = null, search: String? = null) =
            api.fetchRecipes(limit, offset, category, cuisine, search).getOrThrow().map { it.id }
        // limit and offset page through the server list in order, with 101 first and 102 second.
        assertEquals(listOf(101), ids(limit = 1))
        assertEquals(listOf(102), ids(limit = 1, offset = 1))
        assertEquals(listOf(101), ids(category = "BREAKFASTS", cuisine = "RUSSIAN"))
        assertEquals(listOf(102), ids(search = "картофельное пюре"))
        // The cuisine "ALL" filters nothing.
        assertTrue(ids(cuisine = "ALL").containsAll(listOf(101, 102)))
        assertEquals(RecipeCategory.HOT_DISHES to Cuisine.FRENCH, api.fetchRecipes(limit = 1, offset = 1).getOrThrow()[0].let { it.category to it.cuisine })
    }

    @Test fun updateRecipe_replacesOnlyItsRecipe_andCookingCountCountsEntries() = runBlocking {
        val recipes = UserRecipesManager(context)
        val base = RecipeRepository.getRecipeById(1)!!
        val id = recipes.addRecipe(base.copy(name = "Мои блины"))
        recipes.updateRecipe(base.copy(id = id, name = "Блины по-новому", servings = 2))
        // No stored recipe has id + 1, so this update neither changes nor adds anything.
        recipes.updateRecipe(base.copy(id = id + 1, name = "Чужой"))
        val stored = recipes.userRecipesFlow.first()
        assertEquals("Блины по-новому" to 2, stored.single { it.id == id }.let { it.name to it.servings })
        assertTrue(stored.none { it.name == "Чужой" })

        val history = CookingHistoryManager(context)
        history.clearCookingHistory()
        listOf(3, 3, 5).forEach { history.addCookingHistory(it) }
        // Each call adds one entry, so recipe 3 counts 2, recipe 5 counts 1 and the uncooked
        // recipe 7 counts 0.
        assertEquals(listOf(2, 1, 0), listOf(3, 5, 7).map { history.getCookingCount(it) })
    }

    @Test fun translationHelpers_dictionary_cachedGeminiTranslation_displayStrings() {
        // Amount and unit stay as given and only the name is translated. A zero amount is left out
        // and the translated name is capitalised.
        assertEquals("2шт eggs", Ingredient("яйца", 2.0, "шт").getTranslatedDisplayString("en"))
        assertEquals("Sugar", Ingredient("Сахар", 0.0).getTranslatedDisplayString("en"))
        assertEquals("200г мука", Ingredient("мука", 200.0).getTranslatedDisplayString("ru"))
        assertEquals("черный перец", translateIngredient("черный перец", "en"))
        val text = "Тестовый текст перевода"
        // Nothing is cached yet, so translateText returns the text unchanged.
        assertEquals(text, translateText(text, "en"))
        runBlocking {
            val settings = SettingsManager(context)
            try {
                settings.setGeminiApiKey("test-key")
                TranslationService.initialize(context)
                assertEquals(text, TranslationService.translate(text, "ru"))
                assertEquals("Testovyy tekst perevoda", TranslationService.translate(text, "en"))
            } finally {
                // The key and the service are removed, but the cached English result stays.
                settings.setGeminiApiKey(null)
                TranslationService.initialize(context)
            }
        }
        // translateText now finds the translation in TranslationService's cache, even though no
        // service is left.
        assertEquals("Testovyy tekst perevoda", translateText(text, "en"))
        assertEquals(text, translateText(text, "ru"))
    }
}
