/*
 * Builds image and video links for a recipe. generateFullRecipeWithAI runs generateRecipeImage and
 * then generateRecipeVideo on the IO dispatcher and wraps both links in an AIRecipeResult. With a
 * non-blank apiKey, the image comes from one OpenAI image request. Without a key, the image is an
 * Unsplash link built from the encoded name. The Pexels step yields nothing, so the video is
 * always a YouTube search link. Every request shares the one HttpClient, and close() releases it,
 * so close() belongs at the end of the service's use.
 */
package com.bellalia.myrecipes.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.URLEncoder

class AIService(private val apiKey: String? = null) {

    companion object {
        private const val OPENAI_CHAT_API = "https://api.openai.com/v1/chat/completions"
        private const val OPENAI_IMAGE_API = "https://api.openai.com/v1/images/generations"
        private const val PEXELS_API = "https://api.pexels.com/videos/search"
        private const val UNSPLASH_API = "https://api.unsplash.com/search/photos"
    }

    /**
     * ignoreUnknownKeys lets OpenAIImageResponse decode even when the reply has fields it does not
     * declare. encodeDefaults = false leaves default-valued request fields out of the JSON.
     */
    private val client = HttpClient(Android) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = false
            })
        }
        install(Logging) {
            level = LogLevel.INFO
        }
    }

    /**
     * A key that is set but rejected gives null, not the Unsplash link, because
     * generateImageWithOpenAI catches its own errors and returns null instead of throwing.
     */
    suspend fun generateRecipeImage(recipeName: String, description: String): String? = withContext(Dispatchers.IO) {
        try {
            // Try to generate using DALL-E if API key is available
            if (!apiKey.isNullOrBlank()) {
                return@withContext generateImageWithOpenAI(recipeName, description)
            }

            // Fallback to free image search
            return@withContext searchImageFromUnsplash(recipeName)
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext null
        }
    }

    /**
     * The query is the URL-encoded name followed by two fixed words joined with "+"; for example,
     * "Apple pie" starts as "Apple+pie+".
     */
    suspend fun generateRecipeVideo(recipeName: String): String? = withContext(Dispatchers.IO) {
        try {
            // Search for recipe video from Pexels or YouTube links
            val searchQuery = "${URLEncoder.encode(recipeName, "UTF-8")}+\u0440\u0435\u0446\u0435\u043f\u0442+\u0432\u0438\u0434\u0435\u043e"

            // Try Pexels
            val pexelsUrl = searchVideoFromPexels(recipeName)
            // This branch is never taken today, because searchVideoFromPexels returns null.
            if (pexelsUrl != null) return@withContext pexelsUrl

            // Fallback to YouTube search URL
            return@withContext "https://www.youtube.com/results?search_query=$searchQuery"
        } catch (e: Exception) {
            e.printStackTrace()
            // If anything throws, the fallback link is built again with only the first fixed word,
            // so callers still get a non-null URL.
            return@withContext "https://www.youtube.com/results?search_query=${URLEncoder.encode(recipeName, "UTF-8")}+\u0440\u0435\u0446\u0435\u043f\u0442"
        }
    }

    private suspend fun generateImageWithOpenAI(recipeName: String, description: String): String? {
        // Checked again here, so a direct call never sends a request without a Bearer token.
        if (apiKey.isNullOrBlank()) return null

        try {
            // For "Pancakes" with "Delicious Pancakes recipe", the prompt reads "Beautiful food
            // photography of Pancakes: Delicious Pancakes recipe, professional food styling, ...".
            val prompt = "Beautiful food photography of $recipeName: $description, professional food styling, high quality, appetizing"

            // The system property "myrecipes.openai.url" overrides the endpoint when it is set;
            // otherwise OPENAI_IMAGE_API is used.
            val response = client.post(System.getProperty("myrecipes.openai.url", OPENAI_IMAGE_API)) {
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                header(HttpHeaders.ContentType, ContentType.Application.Json)
                setBody(OpenAIImageRequest(
                    model = "dall-e-3",
                    prompt = prompt,
                    n = 1,
                    size = "1024x1024"
                ))
            }.body<OpenAIImageResponse>()

            // Only one image is asked for (n = 1). An empty data list gives null.
            return response.data.firstOrNull()?.url
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private suspend fun searchImageFromUnsplash(recipeName: String): String? {
        try {
            // Encoded as a query value: spaces become "+", and "&", "#" or "+" in a name stay part of it.
            val searchQuery = URLEncoder.encode(recipeName, "UTF-8")
            val url = "$UNSPLASH_API?query=$searchQuery&per_page=1&client_id=YOUR_UNSPLASH_ACCESS_KEY"

            // Use a direct image from a free source
            return "https://source.unsplash.com/800x600/?food,$searchQuery"
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private suspend fun searchVideoFromPexels(recipeName: String): String? {
        try {
            val searchQuery = recipeName.replace(" ", "+")
            // No Pexels lookup is made; callers fall back to YouTube links
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * The image description is always "Delicious <name> recipe". A null image still produces a
     * result; null comes back only if building the result throws.
     */
    suspend fun generateFullRecipeWithAI(recipeName: String, ingredients: List<String>, category: RecipeCategory, cuisine: Cuisine): AIRecipeResult? = withContext(Dispatchers.IO) {
        try {
            // Generate image
            val imageUrl = generateRecipeImage(recipeName, "Delicious $recipeName recipe")

            // Generate video link
            val videoUrl = generateRecipeVideo(recipeName)

            return@withContext AIRecipeResult(
                imageUrl = imageUrl,
                videoUrl = videoUrl
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext null
        }
    }

    fun close() {
        client.close()
    }
}
