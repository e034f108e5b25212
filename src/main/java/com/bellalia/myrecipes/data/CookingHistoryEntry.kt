package com.bellalia.myrecipes.data

import java.util.Date

/**
 * Запись в истории приготовления
 */
data class CookingHistoryEntry(
    val recipeId: Int,
    val cookedAt: Long = System.currentTimeMillis() // Время в миллисекундах
) {
    /**
     * A new Date is built from cookedAt on every access.
     */
    val date: Date
        get() = Date(cookedAt)
}
