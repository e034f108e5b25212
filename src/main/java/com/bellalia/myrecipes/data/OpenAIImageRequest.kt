/*
 * Serializable request whose property names become the keys model, prompt, n and size.
 */
package com.bellalia.myrecipes.data

import kotlinx.serialization.Serializable

@Serializable
data class OpenAIImageRequest(
    val model: String,
    val prompt: String,
    val n: Int,
    val size: String
)
