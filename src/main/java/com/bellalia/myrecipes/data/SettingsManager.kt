/*
 * Keeps app settings, an ingredient history, a Gemini API key and a shopping list in one
 * Preferences DataStore. Each value is exposed as a Flow mapped from the store's data and changed
 * through suspend edit calls. Settings fields fall back to defaults when their keys are absent.
 * The history and the shopping list are flattened into single strings joined by "|", with shopping
 * items encoded as "name:isPurchased". Each list change reads, rebuilds and rewrites the whole
 * string inside one edit block, so DataStore applies these read-modify-write steps atomically.
 */
package com.bellalia.myrecipes.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * One top-level delegate keeps a single DataStore per process for "settings".
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

private fun Context.getDataStore(): DataStore<Preferences> = settingsDataStore

class SettingsManager(private val context: Context) {
    /**
     * These key names are what is stored on disk, so renaming one leaves the old value unread and
     * the setting falls back to its default.
     */
    private val showKBJUKey = booleanPreferencesKey("show_kbju")
    private val selectedCuisineKey = stringPreferencesKey("selected_cuisine")
    private val separateDishesAndDrinksKey = booleanPreferencesKey("separate_dishes_and_drinks")
    private val languageCodeKey = stringPreferencesKey("language_code")
    private val ingredientsHistoryKey = stringPreferencesKey("ingredients_history")
    private val geminiApiKeyKey = stringPreferencesKey("gemini_api_key")
    private val shoppingListKey = stringPreferencesKey("shopping_list")

    /**
     * Maps the whole data flow, so a new Settings is emitted after any write to this store,
     * including history or shopping list changes.
     */
    val settingsFlow: Flow<Settings> = context.getDataStore().data.map { preferences ->
        Settings(
            showKBJU = preferences[showKBJUKey] ?: true, // По умолчанию включено
            selectedCuisine = try {
                // valueOf throws for a stored name that matches no Cuisine constant, and the catch
                // then falls back to ALL instead of failing the flow.
                Cuisine.valueOf(preferences[selectedCuisineKey] ?: Cuisine.ALL.name)
            } catch (e: Exception) {
                Cuisine.ALL
            },
            separateDishesAndDrinks = preferences[separateDishesAndDrinksKey] ?: false,
            languageCode = preferences[languageCodeKey] ?: "ru"
        )
    }

    suspend fun updateShowKBJU(show: Boolean) {
        context.getDataStore().edit { preferences ->
            preferences[showKBJUKey] = show
        }
    }

    suspend fun updateSelectedCuisine(cuisine: Cuisine) {
        context.getDataStore().edit { preferences ->
            preferences[selectedCuisineKey] = cuisine.name
        }
    }

    suspend fun updateSeparateDishesAndDrinks(separate: Boolean) {
        context.getDataStore().edit { preferences ->
            preferences[separateDishesAndDrinksKey] = separate
        }
    }

    suspend fun updateLanguageCode(languageCode: String) {
        context.getDataStore().edit { preferences ->
            preferences[languageCodeKey] = languageCode
        }
    }

    /**
     * Writing all four keys in one edit means observers never see a partly applied Settings.
     */
    suspend fun updateSettings(settings: Settings) {
        context.getDataStore().edit { preferences ->
            preferences[showKBJUKey] = settings.showKBJU
            preferences[selectedCuisineKey] = settings.selectedCuisine.name
            preferences[separateDishesAndDrinksKey] = settings.separateDishesAndDrinks
            preferences[languageCodeKey] = settings.languageCode
        }
    }

    // Методы для работы с историей ингредиентов
    val ingredientsHistoryFlow: Flow<List<String>> = context.getDataStore().data.map { preferences ->
        val historyString = preferences[ingredientsHistoryKey] ?: ""
        if (historyString.isBlank()) {
            emptyList()
        } else {
            // The filter drops empty segments, so "a||b" reads as [a, b].
            historyString.split("|").filter { it.isNotBlank() }
        }
    }

    suspend fun addToIngredientsHistory(ingredients: List<String>) {
        context.getDataStore().edit { preferences ->
            val currentHistoryString = preferences[ingredientsHistoryKey] ?: ""
            val currentHistory = if (currentHistoryString.isBlank()) {
                emptyList()
            } else {
                currentHistoryString.split("|").filter { it.isNotBlank() }
            }
            
            // Объединяем с новыми ингредиентами, убираем дубликаты и ограничиваем размер
            val updatedHistory = (currentHistory + ingredients)
                .distinct()
                .takeLast(20) // Храним только последние 20 уникальных ингредиентов
            
            // distinct keeps the first occurrence, so a repeated ingredient stays at its old
            // position and does not move to the end. With history a1..a20 and input [a5, x],
            // distinct gives 21 entries ending in x, and takeLast(20) drops a1.
            preferences[ingredientsHistoryKey] = updatedHistory.joinToString("|")
        }
    }

    suspend fun clearIngredientsHistory() {
        context.getDataStore().edit { preferences ->
            preferences.remove(ingredientsHistoryKey)
        }
    }

    // Методы для работы с API ключом Gemini
    val geminiApiKeyFlow: Flow<String?> = context.getDataStore().data.map { preferences ->
        preferences[geminiApiKeyKey]
    }

    /**
     * A null or blank key removes the entry, so geminiApiKeyFlow and getGeminiApiKey return null
     * rather than an empty string.
     */
    suspend fun setGeminiApiKey(apiKey: String?) {
        context.getDataStore().edit { preferences ->
            if (apiKey.isNullOrBlank()) {
                preferences.remove(geminiApiKeyKey)
            } else {
                preferences[geminiApiKeyKey] = apiKey
            }
        }
    }

    /**
     * One-shot read that suspends until the store has loaded and returns the current value,
     * without keeping a collector running.
     */
    suspend fun getGeminiApiKey(): String? {
        return context.getDataStore().data.map { preferences ->
            preferences[geminiApiKeyKey]
        }.first()
    }

    // Методы для работы со списком покупок
    val shoppingListFlow: Flow<List<ShoppingListItem>> = context.getDataStore().data.map { preferences ->
        val listString = preferences[shoppingListKey] ?: ""
        if (listString.isBlank()) {
            emptyList()
        } else {
            listString.split("|").filter { it.isNotBlank() }.mapNotNull { item ->
                val parts = item.split(":")
                // Only entries that split into exactly two parts are kept. toBoolean is true only
                // for "true" (any case), so any other flag reads as not purchased.
                if (parts.size == 2) {
                    ShoppingListItem(
                        name = parts[0],
                        isPurchased = parts[1].toBoolean()
                    )
                } else null
            }
        }
    }

    suspend fun addToShoppingList(ingredientNames: List<String>) {
        context.getDataStore().edit { preferences ->
            val currentListString = preferences[shoppingListKey] ?: ""
            val currentList = if (currentListString.isBlank()) {
                emptyList()
            } else {
                currentListString.split("|").filter { it.isNotBlank() }.mapNotNull { item ->
                    val parts = item.split(":")
                    if (parts.size == 2) {
                        ShoppingListItem(
                            name = parts[0],
                            isPurchased = parts[1].toBoolean()
                        )
                    } else null
                }
            }
            
            // Добавляем новые ингредиенты, избегая дубликатов
            val existingNames = currentList.map { it.name }.toSet()
            // Names already on the list keep their purchased state. Only existing entries are
            // checked, so the same name given twice in ingredientNames is added twice, e.g.
            // ["milk", "milk"] on an empty list.
            val newItems = ingredientNames.filter { !existingNames.contains(it) }.map { 
                ShoppingListItem(name = it, isPurchased = false)
            }
            
            // New items go after the existing ones, so the current order is preserved.
            val updatedList = currentList + newItems
            val listString = updatedList.joinToString("|") { "${it.name}:${it.isPurchased}" }
            preferences[shoppingListKey] = listString
        }
    }

    suspend fun updateShoppingListItem(ingredientName: String, isPurchased: Boolean) {
        context.getDataStore().edit { preferences ->
            val currentListString = preferences[shoppingListKey] ?: ""
            val currentList = if (currentListString.isBlank()) {
                emptyList()
            } else {
                currentListString.split("|").filter { it.isNotBlank() }.mapNotNull { item ->
                    val parts = item.split(":")
                    if (parts.size == 2) {
                        ShoppingListItem(
                            name = parts[0],
                            isPurchased = parts[1].toBoolean()
                        )
                    } else null
                }
            }
            
            // Every entry whose name matches gets the new flag, not only the first.
            val updatedList = currentList.map { item ->
                if (item.name == ingredientName) {
                    item.copy(isPurchased = isPurchased)
                } else item
            }.let { list ->
                // Если элемента нет в списке, добавляем его
                if (list.find { it.name == ingredientName } == null) {
                    // This makes the method an upsert: updating a name that is not listed adds it
                    // with the given purchased state.
                    list + ShoppingListItem(ingredientName, isPurchased)
                } else list
            }
            
            // Entries skipped while parsing are not written back, so this rewrite removes them
            // from storage.
            val listString = updatedList.joinToString("|") { "${it.name}:${it.isPurchased}" }
            preferences[shoppingListKey] = listString
        }
    }
}
