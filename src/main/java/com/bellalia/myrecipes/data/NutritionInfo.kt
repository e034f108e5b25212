/*
 * Groups calories, proteins, fats and carbs as four Double values in one immutable record.
 */
package com.bellalia.myrecipes.data

data class NutritionInfo(
    val calories: Double,
    val proteins: Double,
    val fats: Double,
    val carbs: Double
)
