/*
 * Picks a Material 3 color scheme and wraps composable content in MaterialTheme with it and the
 * shared Typography. It defines two fixed lavender-based schemes, one for dark mode and one for
 * light. MyRecipesTheme chooses between them from the darkTheme flag, or asks the platform for
 * dynamic schemes when dynamicColor is on and the device runs Android 12 or later.
 */
package com.bellalia.myrecipes.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Container colors reuse Lavender40 at 30% alpha, so their look depends on the surface beneath.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Lavender80,
    onPrimary = Color.Black,
    primaryContainer = Lavender40.copy(alpha = 0.3f),
    onPrimaryContainer = Color.Black,
    secondary = Lavender60,
    onSecondary = Color.Black,
    secondaryContainer = Lavender40.copy(alpha = 0.3f),
    onSecondaryContainer = Color.Black,
    tertiary = Lavender60,
    onTertiary = Color.Black,
    background = Color(0xFF1A1A1A),
    onBackground = White,
    surface = Color(0xFF2A2A2A),
    onSurface = White,
    surfaceVariant = Color(0xFF3A3A3A),
    onSurfaceVariant = White
)

/**
 * Same roles as the dark scheme, but with white surfaces and 20% container alpha.
 */
private val LightColorScheme = lightColorScheme(
    primary = Lavender40,
    onPrimary = Color.Black,
    primaryContainer = Lavender40.copy(alpha = 0.2f),
    onPrimaryContainer = Color.Black,
    secondary = Lavender60,
    onSecondary = Color.Black,
    secondaryContainer = Lavender40.copy(alpha = 0.2f),
    onSecondaryContainer = Color.Black,
    tertiary = Lavender60,
    onTertiary = Color.Black,
    background = White,
    onBackground = Color.Black,
    surface = White,
    onSurface = Color.Black,
    surfaceVariant = Color(0xFFF5F5F5),
    onSurfaceVariant = Color.Black
)

@Composable
fun MyRecipesTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic color is used only when it is requested and the SDK is S or newer; older devices
        // with dynamicColor true fall through to the fixed schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
