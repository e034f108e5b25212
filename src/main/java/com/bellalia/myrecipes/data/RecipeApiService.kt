/*
 * Sends recipes to a remote JSON API and reads lists of recipes back, converting between the app's
 * Recipe model and the serializable request and response classes declared inside the class. One
 * Ktor client, with JSON content negotiation and logging, serves both calls. saveRecipe flattens a
 * Recipe into a SaveRecipeRequest and posts it. fetchRecipes builds a query string, fetches a list
 * and rebuilds each entry as a Recipe. Both unwrap the ApiResponse envelope into a Result, so a
 * thrown exception, an unsuccessful envelope or an envelope without data all come back as failures
 * instead of propagating.
 */
package com.bellalia.myrecipes.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.URLEncoder

class RecipeApiService {
    
    /**
     * Every endpoint path is appended to this base, read on every request from the system
     * property myrecipes.api.url.
     */
    private val baseUrl: String get() = System.getProperty("myrecipes.api.url", "https://cookbook.example/api")
    
    /**
     * One client is created per service instance and reused for every request. ignoreUnknownKeys
     * lets responses carry fields these classes lack, and isLenient accepts relaxed JSON.
     * encodeDefaults = false leaves out of request bodies any property equal to its declared
     * default, such as a null user_id or an ingredient unit of "г".
     */
    private val client = HttpClient(Android) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = false
            })
        }
        
        // INFO logs a summary line for each request and response, not full headers or bodies.
        install(Logging) {
            level = LogLevel.INFO
        }
    }
    
    /**
     * Returns the recipe_id assigned by the server. recipe.id is not sent. Category and cuisine
     * travel as enum constant names, the same form that fetchRecipes turns back into enums with
     * valueOf.
     */
    suspend fun saveRecipe(recipe: Recipe, userId: Int? = null): Result<Int> {
        return try {
            val request = SaveRecipeRequest(
                user_id = userId,
                name = recipe.name,
                description = recipe.description,
                ingredients = recipe.ingredients.map { 
                    IngredientRequest(it.name, it.weight, it.unit) 
                },
                instructions = recipe.instructions,
                cookingTime = recipe.cookingTime,
                servings = recipe.servings,
                category = recipe.category.name,
                cuisine = recipe.cuisine.name,
                nutritionPer100g = NutritionRequest(
                    recipe.nutritionPer100g.calories,
                    recipe.nutritionPer100g.proteins,
                    recipe.nutritionPer100g.fats,
                    recipe.nutritionPer100g.carbs
                ),
                nutritionPerPortion = NutritionRequest(
                    recipe.nutritionPerPortion.calories,
                    recipe.nutritionPerPortion.proteins,
                    recipe.nutritionPerPortion.fats,
                    recipe.nutritionPerPortion.carbs
                ),
                imageUri = recipe.imageUri,
                videoUrl = recipe.videoUrl,
                is_ai_generated = 1
            )
            
            // body() decodes the reply into the envelope type. A non-JSON reply or a missing
            // required field throws, and the catch below turns that into a failure.
            val response: ApiResponse<SaveRecipeResponse> = client.post {
                url("$baseUrl/save_recipe.php")
                contentType(ContentType.Application.Json)
                setBody(request)
            }.body()
            
            // A true success flag is not enough on its own: data must also be present, otherwise
            // the server's message becomes the failure's exception text.
            if (response.success && response.data != null) {
                Result.success(response.data.recipe_id)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Parameters left at their default values are not put in the query. For example, limit = 20,
     * cuisine = "ALL" and search = "tomato soup" produce
     * get_recipes.php?limit=20&search=tomato+soup.
     */
    suspend fun fetchRecipes(
        limit: Int = 1000,
        offset: Int = 0,
        category: String? = null,
        cuisine: String? = null,
        search: String? = null
    ): Result<List<Recipe>> {
        return try {
            val urlBuilder = StringBuilder("$baseUrl/get_recipes.php")
            val params = mutableListOf<String>()
            
            // Добавляем параметры только если они отличаются от значений по умолчанию
            if (limit != 1000) params.add("limit=$limit")
            if (offset != 0) params.add("offset=$offset")
            // Only search goes through encodeURLParameter. Category and cuisine are appended
            // exactly as given, and a cuisine of "ALL" is treated as no filter.
            if (category != null) params.add("category=$category")
            if (cuisine != null && cuisine != "ALL") params.add("cuisine=$cuisine")
            if (search != null) params.add("search=${search.encodeURLParameter()}")
            
            // Добавляем параметры к URL только если они есть
            if (params.isNotEmpty()) {
                urlBuilder.append("?").append(params.joinToString("&"))
            }
            
            val url = urlBuilder.toString()
            
            val response: ApiResponse<List<RecipeResponse>> = client.get {
                url(url)
                contentType(ContentType.Application.Json)
            }.body()
            
            if (response.success && response.data != null) {
                // Each response entry is rebuilt as a Recipe in the same order, and the server's
                // id is kept.
                val recipes = response.data.map { recipeData ->
                    val category = try {
                        // valueOf needs an exact, case-sensitive constant name. Any other string
                        // falls back to OTHER, so one odd entry does not fail the whole list.
                        RecipeCategory.valueOf(recipeData.category)
                    } catch (e: IllegalArgumentException) {
                        RecipeCategory.OTHER
                    }
                    
                    val cuisine = try {
                        Cuisine.valueOf(recipeData.cuisine)
                    } catch (e: IllegalArgumentException) {
                        Cuisine.OTHER
                    }
                    
                    // Copies ingredients field by field. A unit the server left out has already
                    // defaulted to "г" during decoding.
                    val ingredients = recipeData.ingredients.map { ingData ->
                        Ingredient(
                            name = ingData.name,
                            weight = ingData.weight,
                            unit = ingData.unit
                        )
                    }
                    
                    val nutritionPer100g = NutritionInfo(
                        calories = recipeData.nutritionPer100g.calories,
                        proteins = recipeData.nutritionPer100g.proteins,
                        fats = recipeData.nutritionPer100g.fats,
                        carbs = recipeData.nutritionPer100g.carbs
                    )
                    
                    val nutritionPerPortion = NutritionInfo(
                        calories = recipeData.nutritionPerPortion.calories,
                        proteins = recipeData.nutritionPerPortion.proteins,
                        fats = recipeData.nutritionPerPortion.fats,
                        carbs = recipeData.nutritionPerPortion.carbs
                    )
                    
                    Recipe(
                        id = recipeData.id,
                        name = recipeData.name,
                        description = recipeData.description,
                        ingredients = ingredients,
                        instructions = recipeData.instructions,
                        cookingTime = recipeData.cookingTime,
                        servings = recipeData.servings,
                        category = category,
                        cuisine = cuisine,
                        nutritionPer100g = nutritionPer100g,
                        nutritionPerPortion = nutritionPerPortion,
                        imageUri = recipeData.imageUri,
                        videoUrl = recipeData.videoUrl
                    )
                }
                Result.success(recipes)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    // URL encoding extension
    private fun String.encodeURLParameter(): String {
        // Uses form encoding, so a space becomes "+" and non-ASCII characters become
        // percent-escaped UTF-8 bytes.
        return URLEncoder.encode(this, "UTF-8")
    }
    
    // Data classes for API communication
    @Serializable
    data class SaveRecipeRequest(
        val user_id: Int? = null,
        val name: String,
        val description: String,
        val ingredients: List<IngredientRequest>,
        val instructions: List<String>,
        val cookingTime: Int,
        val servings: Int,
        val category: String,
        val cuisine: String,
        val nutritionPer100g: NutritionRequest,
        val nutritionPerPortion: NutritionRequest,
        val imageUri: String? = null,
        val videoUrl: String? = null,
        val is_ai_generated: Int = 1
    )
    
    /**
     * unit falls back to "g" in Cyrillic ("г") when not given. Because of encodeDefaults = false,
     * that default is omitted from the JSON that is sent.
     */
    @Serializable
    data class IngredientRequest(
        val name: String,
        val weight: Double,
        val unit: String = "г"
    )
    
    @Serializable
    data class NutritionRequest(
        val calories: Double,
        val proteins: Double,
        val fats: Double,
        val carbs: Double
    )
    
    /**
     * Every reply must contain success and message or decoding throws. data decodes as null when
     * the key is absent.
     */
    @Serializable
    data class ApiResponse<T>(
        val success: Boolean,
        val message: String,
        val data: T? = null
    )
    
    /**
     * The property name matches the JSON key recipe_id exactly, since no serial name is declared.
     */
    @Serializable
    data class SaveRecipeResponse(
        val recipe_id: Int
    )
    
    /**
     * The nutrition blocks reuse NutritionRequest, so replies and requests share the same four
     * nutrition fields.
     */
    @Serializable
    data class RecipeResponse(
        val id: Int,
        val name: String,
        val description: String,
        val ingredients: List<IngredientResponse>,
        val instructions: List<String>,
        val cookingTime: Int,
        val servings: Int,
        val category: String,
        val cuisine: String,
        val nutritionPer100g: NutritionRequest,
        val nutritionPerPortion: NutritionRequest,
        val imageUri: String? = null,
        val videoUrl: String? = null
    )
    
    /**
     * An ingredient without a unit key decodes with "г", matching the request-side default.
     */
    @Serializable
    data class IngredientResponse(
        val name: String,
        val weight: Double,
        val unit: String = "г"
    )
}
