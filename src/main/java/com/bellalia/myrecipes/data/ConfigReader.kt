package com.bellalia.myrecipes.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlin.text.Charsets

/**
 * Читатель конфигурационных файлов из assets
 */
object ConfigReader {
    
    /**
     * Читает API-ключ для Gemini из файла .pswd
     * Формат файла: GeminiApiKey:<API_KEY>
     */
    fun readGeminiApiKey(context: Context): String? {
        // Сначала пытаемся читать из assets
        try {
            // If the asset cannot be opened, the exception is swallowed and the file next to the
            // app data is tried instead.
            val inputStream = context.assets.open(".pswd")
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            
            reader.use { r ->
                r.readLines().forEach { line ->
                    if (line.startsWith("GeminiApiKey:")) {
                        // The first line starting exactly with the prefix wins. Surrounding
                        // whitespace is trimmed, so "GeminiApiKey: abc " gives "abc".
                        return line.substringAfter("GeminiApiKey:").trim()
                    }
                }
            }
            // Файл в assets есть, но ключа в нём нет
            return null
        } catch (e: Exception) {
            // Если не удалось из assets, пробуем из каталога рядом с данными приложения
        }
        
        // Пытаемся читать напрямую из файла .kotlin/.pswd
        try {
            // This resolves two levels above filesDir, the parent of the app's data directory.
            val keyFile = File(context.filesDir.parentFile?.parent ?: "", ".kotlin/.pswd")
            if (keyFile.exists()) {
                keyFile.readLines().forEach { line ->
                    if (line.startsWith("GeminiApiKey:")) {
                        return line.substringAfter("GeminiApiKey:").trim()
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, and the caller gets null.
            e.printStackTrace()
        }
        
        return null
    }
    
    /**
     * Читает API-ключ для Gemini из файла .pswd (асинхронная версия)
     */
    suspend fun readGeminiApiKeyAsync(context: Context): String? {
        // The blocking file reads run on the IO dispatcher, off the caller's thread.
        return withContext(Dispatchers.IO) { readGeminiApiKey(context) }
    }
    
    /**
     * Данные прокси-конфигурации
     */
    data class ProxyConfig(
        val host: String,
        val port: Int,
        val username: String?,
        val password: String?
    )
    
    /**
     * Возвращает конфигурацию прокси
     */
    fun readProxyConfig(context: Context): ProxyConfig? {
        // Прокси не используется
        return null
    }
    
    /**
     * Возвращает конфигурацию прокси (асинхронная версия)
     */
    suspend fun readProxyConfigAsync(context: Context): ProxyConfig? {
        return readProxyConfig(context)
    }
}
