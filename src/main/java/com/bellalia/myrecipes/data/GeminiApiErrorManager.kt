package com.bellalia.myrecipes.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton para manejar el estado de error de la API de Gemini.
 */
object GeminiApiErrorManager {
    /**
     * Shared process-wide; StateFlow skips equal values, so setting true twice notifies collectors
     * once.
     */
    private val _hasError = MutableStateFlow(false)
    val hasError: StateFlow<Boolean> = _hasError.asStateFlow()

    /**
     * Establece el estado de error de la API.
     *
     * @param hasError true si hay un error, false si se resolvió
     */
    fun setError(hasError: Boolean) {
        _hasError.value = hasError
    }

    /**
     * Limpia el estado de error.
     */
    fun clearError() {
        _hasError.value = false
    }
}
