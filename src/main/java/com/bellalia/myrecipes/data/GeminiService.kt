package com.bellalia.myrecipes.data

import com.bellalia.myrecipes.utils.GeminiCandidate
import com.bellalia.myrecipes.utils.GeminiContent
import com.bellalia.myrecipes.utils.GeminiPart
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Recipe search and translation through Gemini's generateContent. The base URL is read on every
 * request from the system property myrecipes.gemini.url.
 */
class GeminiService(private val apiKey: String, private val proxyConfig: ConfigReader.ProxyConfig?) {

    private val jsonFormat = Json {
        // Gemini's replies and recipes carry more fields than the classes read.
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val client = HttpClient(Android) {
        install(ContentNegotiation) {
            json(jsonFormat)
        }
        // Only host and port reach the engine; the proxy's user name and password are not sent.
        proxyConfig?.let { config ->
            engine { proxy = ProxyBuilder.http(Url("http://${config.host}:${config.port}")) }
        }
    }

    suspend fun searchRecipes(query: String): List<Recipe> =
        parseRecipes(generate("$RECIPE_PROMPT\nЗАПРОС: $query"))

    suspend fun searchRecipesByIngredients(ingredients: List<String>): List<Recipe> =
        parseRecipes(generate("$RECIPE_PROMPT\nИНГРЕДИЕНТЫ: ${ingredients.joinToString(", ")}"))

    /**
     * The text is put last, after "ТЕКСТ: ", so that it may span several lines.
     */
    suspend fun translate(text: String, targetLanguageCode: String): String =
        generate(
            "Переведи текст с русского языка на язык с кодом \"$targetLanguageCode\". " +
                "Ответь только переводом, без пояснений.\nТЕКСТ: $text"
        ).trim()

    /**
     * Returns the first part's text ("" when there is no candidate). A non-2xx answer throws with
     * its status, e.g. "Gemini API error: 403 Forbidden", which RecipeRepository's error rules read.
     */
    private suspend fun generate(prompt: String): String {
        val baseUrl = System.getProperty("myrecipes.gemini.url", "https://generativelanguage.googleapis.com")
        val response = client.post("$baseUrl/v1beta/models/gemini-1.5-flash:generateContent?key=$apiKey") {
            contentType(ContentType.Application.Json)
            setBody(GeminiRequest(listOf(GeminiContent(listOf(GeminiPart(prompt))))))
        }
        if (!response.status.isSuccess()) throw Exception("Gemini API error: ${response.status}")
        return response.body<GeminiResponse>().candidates.firstOrNull()?.content?.parts?.firstOrNull()?.text ?: ""
    }

    /**
     * The reply may wrap the array in ``` fences. Ids are negative, so they never meet local
     * (1-9999) or user (10000 and up) ids.
     */
    private fun parseRecipes(text: String): List<Recipe> {
        val body = text.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        if (body.isEmpty()) return emptyList()
        return jsonFormat.decodeFromString<List<SerializableRecipe>>(body).map { recipe ->
            Recipe(
                id = nextId.decrementAndGet(),
                name = recipe.name,
                description = recipe.description,
                ingredients = recipe.ingredients.map { Ingredient(it.name, it.weight, it.unit) },
                instructions = recipe.instructions,
                cookingTime = recipe.cookingTime,
                servings = recipe.servings,
                category = RecipeCategory.entries.find { it.name == recipe.category } ?: RecipeCategory.OTHER,
                cuisine = Cuisine.entries.find { it.name == recipe.cuisine } ?: Cuisine.OTHER,
                nutritionPer100g = recipe.nutritionPer100g.let { NutritionInfo(it.calories, it.proteins, it.fats, it.carbs) },
                nutritionPerPortion = recipe.nutritionPerPortion.let { NutritionInfo(it.calories, it.proteins, it.fats, it.carbs) },
                imageUri = recipe.imageUri,
                videoUrl = recipe.videoUrl
            )
        }
    }

    @Serializable
    private data class GeminiRequest(val contents: List<GeminiContent>)

    @Serializable
    private data class GeminiResponse(val candidates: List<GeminiCandidate> = emptyList())

    companion object {
        /** Shared by every instance, so ids stay unique after the service is rebuilt. */
        private val nextId = AtomicInteger(0)

        private val RECIPE_PROMPT = """
            Ты кулинарный помощник. Ответь только JSON-массивом из 1-3 рецептов на русском языке, без пояснений.
            Каждый рецепт - объект с полями: id (число), name, description, ingredients (массив объектов с полями name, weight (число), unit ("г", "мл" или "шт")), instructions (массив шагов), cookingTime (минуты), servings (число порций), category (одно из: ${RecipeCategory.entries.joinToString()}), cuisine (одно из: ${Cuisine.entries.filter { it != Cuisine.ALL }.joinToString()}), nutritionPer100g и nutritionPerPortion (объекты с полями calories, proteins, fats, carbs).
            Названия ингредиентов пиши строчными буквами.
        """.trimIndent()
    }
}
