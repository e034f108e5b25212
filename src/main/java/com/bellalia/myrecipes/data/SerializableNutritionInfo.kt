package com.bellalia.myrecipes.data

import kotlinx.serialization.Serializable

/**
 * Сериализуемая информация о пищевой ценности
 */
@Serializable
data class SerializableNutritionInfo(
    val calories: Double,
    val proteins: Double,
    val fats: Double,
    val carbs: Double
)
