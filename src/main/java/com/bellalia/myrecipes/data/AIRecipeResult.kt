/*
 * Holds an optional image URL and video URL together.
 */
package com.bellalia.myrecipes.data

data class AIRecipeResult(
    val imageUrl: String?,
    val videoUrl: String?
)
