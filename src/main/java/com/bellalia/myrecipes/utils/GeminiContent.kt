/*
 * Serializable holder for a required list of GeminiPart; an empty list still decodes.
 */
package com.bellalia.myrecipes.utils

import kotlinx.serialization.Serializable

@Serializable
data class GeminiContent(
    val parts: List<GeminiPart>
)
