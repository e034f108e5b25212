/*
 * Keeps the cooking history as one string preference in the "cooking_history" DataStore, with each
 * entry written as "recipeId|cookedAt" and entries joined by "||". The flow parses that string
 * into entries, newest first. Adding, removing and clearing each rewrite the string inside a
 * single edit transaction. The count reads one snapshot of the flow. The same parsing code appears
 * in the flow and in both editing methods, so any change to the format must be made in all three
 * places.
 */
package com.bellalia.myrecipes.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map


/**
 * Declared at top level so that every manager instance shares one DataStore for the file, because
 * a process may not open two DataStores on the same file.
 */
private val Context.cookingHistoryDataStore: DataStore<Preferences> by preferencesDataStore(name = "cooking_history")


/**
 * 做饭历史记录管理器
 */
class CookingHistoryManager(private val context: Context) {

    private val cookingHistoryKey = stringPreferencesKey("cooking_history_entries")

    // 获取做饭历史列表
    val cookingHistoryFlow: Flow<List<CookingHistoryEntry>> =
        context.cookingHistoryDataStore.data.map { preferences ->
            val historyStr = preferences[cookingHistoryKey] ?: ""
            if (historyStr.isBlank()) {
                emptyList()
            } else {
                // For example, "5|100||7|300" yields (7,300) then (5,100) after sorting. Pieces
                // such as "x|1" or "5" are dropped without error.
                historyStr.split("||")
                    .filter { it.isNotBlank() }
                    .mapNotNull { entryStr ->
                        val parts = entryStr.split("|")
                        // Splitting on "||" first leaves single bars inside each piece, so a
                        // well-formed piece has exactly two parts. A piece with any other number
                        // of parts is ignored.
                        if (parts.size == 2) {
                            val recipeId = parts[0].toIntOrNull()
                            val cookedAt = parts[1].toLongOrNull()
                            if (recipeId != null && cookedAt != null) {
                                CookingHistoryEntry(recipeId, cookedAt)
                            } else null
                        } else null
                    }
                    .sortedByDescending { it.cookedAt } // 按时间倒序
            }
        }

    // 添加做饭历史记录
    suspend fun addCookingHistory(recipeId: Int) {
        context.cookingHistoryDataStore.edit { preferences ->
            val currentHistory = preferences[cookingHistoryKey] ?: ""
            val entries = if (currentHistory.isBlank()) {
                emptyList()
            } else {
                // Unparseable pieces skipped here are lost for good, because the whole list is
                // written back below.
                currentHistory.split("||")
                    .filter { it.isNotBlank() }
                    .mapNotNull { entryStr ->
                        val parts = entryStr.split("|")
                        if (parts.size == 2) {
                            val id = parts[0].toIntOrNull()
                            val cookedAt = parts[1].toLongOrNull()
                            if (id != null && cookedAt != null) {
                                CookingHistoryEntry(id, cookedAt)
                            } else null
                        } else null
                    }
            }

            // 添加新记录
            val newEntry = CookingHistoryEntry(recipeId, System.currentTimeMillis())
            // The new entry is merged, the list is sorted newest first, and only the first 1000
            // are kept. With 1000 stored, adding one more discards the oldest.
            val newEntries = (entries + newEntry)
                .sortedByDescending { it.cookedAt } // 按时间倒序
                .take(1000) // 最多保留1000条记录

            // 保存
            preferences[cookingHistoryKey] = newEntries.joinToString("||") { "${it.recipeId}|${it.cookedAt}" }
        }
    }

    // 删除做饭历史记录
    suspend fun removeCookingHistory(recipeId: Int, cookedAt: Long) {
        context.cookingHistoryDataStore.edit { preferences ->
            val currentHistory = preferences[cookingHistoryKey] ?: ""
            val entries = if (currentHistory.isBlank()) {
                emptyList()
            } else {
                currentHistory.split("||")
                    .filter { it.isNotBlank() }
                    .mapNotNull { entryStr ->
                        val parts = entryStr.split("|")
                        if (parts.size == 2) {
                            val id = parts[0].toIntOrNull()
                            val cookedAtValue = parts[1].toLongOrNull()
                            if (id != null && cookedAtValue != null) {
                                CookingHistoryEntry(id, cookedAtValue)
                            } else null
                        } else null
                    }
            }

            // 删除匹配的记录
            val newEntries = entries.filter {
                // Every entry with this exact id and timestamp is removed, so duplicates of the
                // pair all go. If nothing matches, the same list is written back.
                !(it.recipeId == recipeId && it.cookedAt == cookedAt)
            }

            // With no entries left, the key is removed rather than stored empty, and the flow then
            // reads it as missing and emits an empty list.
            if (newEntries.isEmpty()) {
                preferences.remove(cookingHistoryKey)
            } else {
                preferences[cookingHistoryKey] = newEntries.joinToString("||") { "${it.recipeId}|${it.cookedAt}" }
            }
        }
    }

    // 清除所有做饭历史
    suspend fun clearCookingHistory() {
        context.cookingHistoryDataStore.edit { preferences ->
            preferences.remove(cookingHistoryKey)
        }
    }

    // 获取某个菜谱的做饭历史次数
    suspend fun getCookingCount(recipeId: Int): Int {
        // Counts matches in the current snapshot only, and returns 0 when the recipe has no
        // entries.
        return cookingHistoryFlow.first().count { it.recipeId == recipeId }
    }
}
