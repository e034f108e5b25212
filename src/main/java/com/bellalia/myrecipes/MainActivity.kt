/*
 * Applies the saved language to the activity and then shows the Compose UI. The language is read
 * from settings before the base context is attached. Two services start in the background during
 * onCreate, and the UI is set without waiting for them.
 */
package com.bellalia.myrecipes

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.bellalia.myrecipes.data.RecipeRepository
import com.bellalia.myrecipes.data.SettingsManager
import com.bellalia.myrecipes.utils.LocaleHelper
import com.bellalia.myrecipes.utils.TranslationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Читаем сохранённый язык синхронно для применения при старте активити
        val settingsManager = SettingsManager(newBase)
        val languageCode = try {
            // runBlocking holds the calling thread until settingsFlow emits its first value; any
            // exception falls back to "ru".
            runBlocking { settingsManager.settingsFlow.first().languageCode }
        } catch (e: Exception) {
            "ru"
        }
        // The locale-wrapped context has to reach super here, because this runs before onCreate.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, languageCode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Инициализируем сервисы в фоновом потоке
        CoroutineScope(Dispatchers.IO).launch {
            RecipeRepository.initializeGeminiServiceFromContext(this@MainActivity)
            TranslationService.initialize(this@MainActivity)
        }
        
        enableEdgeToEdge()
        setContent {
            // This can compose while the services launched above are still initializing.
            MyRecipesApp()
        }
    }
}
