package com.bellalia.myrecipes.data

import kotlinx.serialization.Serializable

/**
 * No default for content, so decoding fails when the field is absent.
 */
@Serializable
internal data class GeminiCandidate(
    val content: GeminiContent
)
