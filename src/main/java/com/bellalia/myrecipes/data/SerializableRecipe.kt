package com.bellalia.myrecipes.data

import kotlinx.serialization.Serializable

/**
 * Only imageUri and videoUrl have defaults, so decoding fails when any other field is absent; a
 * missing imageUri or videoUrl becomes null.
 */
@Serializable
data class SerializableRecipe(
    val id: Int,
    val name: String,
    val description: String,
    val ingredients: List<SerializableIngredient>,
    val instructions: List<String>,
    val cookingTime: Int,
    val servings: Int,
    val category: String,
    val cuisine: String,
    val nutritionPer100g: SerializableNutritionInfo,
    val nutritionPerPortion: SerializableNutritionInfo,
    val imageUri: String? = null,
    val videoUrl: String? = null
)
