/*
 * Immutable recipe record: ingredients, ordered instruction steps, cooking time, servings,
 * category, cuisine, and nutrition per 100 g and per portion; only cuisine and the two media links
 * have defaults.
 */
package com.bellalia.myrecipes.data

data class Recipe(
    val id: Int,
    val name: String,
    val description: String,
    val ingredients: List<Ingredient>,
    val instructions: List<String>,
    val cookingTime: Int,
    val servings: Int,
    val category: RecipeCategory,
    val cuisine: Cuisine = Cuisine.OTHER, // Тип кухни
    val nutritionPer100g: NutritionInfo,
    val nutritionPerPortion: NutritionInfo,
    val imageUri: String? = null, // URI изображения (опционально)
    val videoUrl: String? = null // URL видео (опционально)
)
