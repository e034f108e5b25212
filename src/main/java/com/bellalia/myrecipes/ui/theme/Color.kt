package com.bellalia.myrecipes.ui.theme

import androidx.compose.ui.graphics.Color

// Add new colors
val LightGreen80 = Color(0xFFB4E5B4) // Medium Light
val LightGreen40 = Color(0xFF90EE90) // Medium Dark
val LightGreen60 = Color(0xFFA2E5A2) // Medium intermediate

/**
 * Lavender80 is primary in the dark scheme, Lavender40 in the light one.
 */
val Lavender80 = Color(0xFFE6E6FA) // Medium Light
val Lavender40 = Color(0xFFB8A9D9) // Dark
val Lavender60 = Color(0xFFD4C4F0) // Medium intermediate

val White = Color(0xFFFFFFFF)

val LightGreenDark = Color(0xFF7ACC7A)
val LavenderDark = Color(0xFF9B8BC4)
