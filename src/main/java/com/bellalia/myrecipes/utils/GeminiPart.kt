package com.bellalia.myrecipes.utils

import kotlinx.serialization.Serializable

/**
 * One text part of a Gemini message, in requests and in replies.
 */
@Serializable
data class GeminiPart(val text: String)
