/*
 * Serializable holder for one required GeminiContent; decoding fails if content is absent.
 */
package com.bellalia.myrecipes.utils

import kotlinx.serialization.Serializable

@Serializable
data class GeminiCandidate(
    val content: GeminiContent
)
