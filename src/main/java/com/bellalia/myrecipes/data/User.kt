/*
 * User profile tied to an AuthProvider; email and photo URL may be null.
 */
package com.bellalia.myrecipes.data

data class User(
    val id: String,
    val name: String,
    val email: String? = null,
    val photoUrl: String? = null,
    val authProvider: AuthProvider
)
