/*
 * Shows a modal alert that the Gemini API key is missing or invalid; tapping OK and dismissing it
 * by back or an outside tap both call the same onDismiss, so the caller must hide the dialog
 * there.
 */
package com.bellalia.myrecipes.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun GeminiApiErrorDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("OK")
            }
        },
        title = { Text("API Key Error") },
        text = { Text("Gemini API key is missing or invalid. Please ensure it is configured correctly in local.properties and that you are using a custom API endpoint if required.") }
    )
}
