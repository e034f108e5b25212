/*
 * Serializable wrapper for a decoded image response, holding its list of image entries.
 */
package com.bellalia.myrecipes.data

import kotlinx.serialization.Serializable

@Serializable
data class OpenAIImageResponse(
    val data: List<OpenAIImageData>
)
