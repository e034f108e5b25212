/*
 * Records how a user signed in; the constant's name is stored as text and read back with valueOf.
 */
package com.bellalia.myrecipes.data

// ПРОВАЙДЕРЫ АВТОРИЗАЦИИ
// =============================================================================

enum class AuthProvider {
    GOOGLE,
    EMAIL
}
