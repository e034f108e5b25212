package com.bellalia.myrecipes.utils

import android.content.Context
import com.bellalia.myrecipes.data.ConfigReader
import com.bellalia.myrecipes.data.GeminiService
import com.bellalia.myrecipes.data.SettingsManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Translates Russian texts through Gemini and keeps the results, keyed by language and text, for
 * translateText to read without waiting.
 */
object TranslationService {
    @Volatile
    private var geminiService: GeminiService? = null
    private val cache = ConcurrentHashMap<Pair<String, String>, String>()

    /**
     * Takes the Gemini key as RecipeRepository.initializeGeminiServiceFromContext does: the user's
     * setting when not blank, else the one ConfigReader reads; no key or the placeholder means no
     * translation.
     */
    suspend fun initialize(context: Context) {
        val userApiKey = SettingsManager(context).getGeminiApiKey()
        val apiKey = if (!userApiKey.isNullOrBlank()) userApiKey else ConfigReader.readGeminiApiKey(context)
        geminiService = if (!apiKey.isNullOrBlank() && apiKey != "YOUR_GEMINI_API_KEY") {
            GeminiService(apiKey, ConfigReader.readProxyConfigAsync(context))
        } else {
            null
        }
    }

    /**
     * Russian, a missing key, a blank answer and any failure all give the text unchanged.
     */
    suspend fun translate(text: String, targetLanguageCode: String): String {
        val service = geminiService
        if (targetLanguageCode == "ru" || service == null) return text
        getCachedTranslation(text, targetLanguageCode)?.let { return it }
        return try {
            service.translate(text, targetLanguageCode).ifBlank { return text }
                .also { cache[targetLanguageCode to text] = it }
        } catch (e: Exception) {
            e.printStackTrace()
            text
        }
    }

    fun getCachedTranslation(text: String, languageCode: String): String? = cache[languageCode to text]
}
