/*
 * Holds one candidate's GeminiContent as a kotlinx.serialization data class.
 */
package com.bellalia.myrecipes.data

import com.bellalia.myrecipes.utils.GeminiContent
import kotlinx.serialization.Serializable

@Serializable
internal data class GeminiCandidate(
    val content: GeminiContent
)
