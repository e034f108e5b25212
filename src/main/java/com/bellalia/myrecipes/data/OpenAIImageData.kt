/*
 * Holds one image URL string, which kotlinx.serialization can encode and decode.
 */
package com.bellalia.myrecipes.data

import kotlinx.serialization.Serializable

@Serializable
data class OpenAIImageData(val url: String)
