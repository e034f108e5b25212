package com.bellalia.myrecipes.data

import kotlinx.serialization.Serializable

/**
 * Сериализуемый ингредиент
 */
@Serializable
data class SerializableIngredient(
    val name: String,
    val weight: Double,
    val unit: String = "г"
)
