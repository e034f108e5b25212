/*
 * Root composable: wraps AppNavigation's screen switching in MyRecipesTheme and a full-size
 * Surface filled with the theme's background colour, so every screen is drawn on it.
 */
package com.bellalia.myrecipes

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bellalia.myrecipes.ui.theme.MyRecipesTheme

@Composable
fun MyRecipesApp() {
    MyRecipesTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            AppNavigation()
        }
    }
}
