/*
 * Immutable app preferences; each field defaults, so Settings() gives the starting configuration.
 */
package com.bellalia.myrecipes.data

data class Settings(
    val showKBJU: Boolean = true,
    val selectedCuisine: Cuisine = Cuisine.ALL,
    val separateDishesAndDrinks: Boolean = false,
    val languageCode: String = "ru"
)
