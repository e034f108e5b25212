package com.bellalia.myrecipes.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The account endpoints of the web API that RecipeApiService uses, with the same envelope.
 */
class AuthApiService {

    /**
     * Read on every request, like RecipeApiService's base.
     */
    private val baseUrl: String get() = System.getProperty("myrecipes.api.url", "https://cookbook.example/api")

    private val client = HttpClient(Android) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
    }

    suspend fun register(email: String, password: String, name: String): Result<AuthUserData> =
        send<AuthUserData>("register.php", mapOf("email" to email, "password" to password, "name" to name))
            .mapCatching { it.data ?: throw Exception(it.message) }

    suspend fun login(email: String, password: String): Result<AuthUserData> =
        send<AuthUserData>("login.php", mapOf("email" to email, "password" to password))
            .mapCatching { it.data ?: throw Exception(it.message) }

    suspend fun forgotPassword(email: String): Result<String> =
        send<JsonElement>("forgot_password.php", mapOf("email" to email)).map { it.message }

    suspend fun resetPassword(token: String, newPassword: String): Result<String> =
        send<JsonElement>("reset_password.php", mapOf("token" to token, "new_password" to newPassword)).map { it.message }

    /**
     * A success: false answer fails with the server's message; network and decoding errors are
     * returned as failures too.
     */
    private suspend inline fun <reified T> send(endpoint: String, body: Map<String, String>): Result<RecipeApiService.ApiResponse<T>> =
        try {
            val response: RecipeApiService.ApiResponse<T> = client.post {
                url("$baseUrl/$endpoint")
                contentType(ContentType.Application.Json)
                setBody(body)
            }.body()
            if (response.success) Result.success(response) else Result.failure(Exception(response.message))
        } catch (e: Exception) {
            Result.failure(e)
        }
}

/**
 * The signed-in user as the server returns it; the server may send the id as a number or a string.
 */
@Serializable
data class AuthUserData(
    @SerialName("id") private val rawId: JsonPrimitive,
    val name: String,
    val email: String
) {
    val id: String get() = rawId.content
}
