/*
 * Bundles search text, an optional category, a cuisine and ingredient names as one value.
 */
package com.bellalia.myrecipes.ui.screens

import com.bellalia.myrecipes.data.Cuisine
import com.bellalia.myrecipes.data.RecipeCategory

data class FilterState(
    val searchQuery: String,
    val selectedCategory: RecipeCategory?,
    val selectedCuisine: Cuisine,
    val ingredients: List<String>
)
