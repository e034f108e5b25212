/*
 * Stores user-created recipes as one JSON string in a Preferences DataStore and exposes them as a
 * flow of Recipe objects. Private mappers convert between Recipe and SerializableRecipe. Each
 * write decodes the stored list, changes it and re-encodes it inside a DataStore edit. A second
 * string key holds the next id to assign, which addRecipe reads and advances. A missing, blank or
 * undecodable list is read as empty everywhere.
 */
package com.bellalia.myrecipes.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json


/**
 * The delegate keeps a single DataStore instance for this file name, so every UserRecipesManager
 * reads and writes the same store.
 */
private val Context.userRecipesDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_recipes")


class UserRecipesManager(private val context: Context) {
    private val userRecipesKey = stringPreferencesKey("user_recipes_list")
    // The counter is kept as a string, so getNextRecipeId has to parse it and fall back when the
    // text is bad.
    private val nextIdKey = stringPreferencesKey("next_recipe_id")
    
    // ignoreUnknownKeys lets stored lists with extra fields still decode, instead of failing into
    // the empty-list fallback.
    private val json = Json {
        ignoreUnknownKeys = true
    }
    
    // Emits the whole decoded list on every DataStore change; a missing key, blank text or JSON
    // that fails to decode all yield an empty list rather than an error.
    val userRecipesFlow: Flow<List<Recipe>> = context.userRecipesDataStore.data.map { preferences ->
        val recipesJson = preferences[userRecipesKey] ?: ""
        if (recipesJson.isBlank()) {
            emptyList()
        } else {
            try {
                json.decodeFromString<List<SerializableRecipe>>(recipesJson).map { it.toRecipe() }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    
    // Category and cuisine are stored as enum names; a name that matches no constant maps to OTHER
    // instead of throwing.
    private fun SerializableRecipe.toRecipe(): Recipe {
        return Recipe(
            id = id,
            name = name,
            description = description,
            ingredients = ingredients.map { Ingredient(it.name, it.weight, it.unit) },
            instructions = instructions,
            cookingTime = cookingTime,
            servings = servings,
            category = try { RecipeCategory.valueOf(category) } catch (e: Exception) { RecipeCategory.OTHER },
            cuisine = try { Cuisine.valueOf(cuisine) } catch (e: Exception) { Cuisine.OTHER },
            nutritionPer100g = NutritionInfo(
                nutritionPer100g.calories,
                nutritionPer100g.proteins,
                nutritionPer100g.fats,
                nutritionPer100g.carbs
            ),
            nutritionPerPortion = NutritionInfo(
                nutritionPerPortion.calories,
                nutritionPerPortion.proteins,
                nutritionPerPortion.fats,
                nutritionPerPortion.carbs
            ),
            imageUri = imageUri,
            videoUrl = videoUrl
        )
    }
    
    private fun Recipe.toSerializableRecipe(): SerializableRecipe {
        return SerializableRecipe(
            id = id,
            name = name,
            description = description,
            ingredients = ingredients.map { SerializableIngredient(it.name, it.weight, it.unit) },
            instructions = instructions,
            cookingTime = cookingTime,
            servings = servings,
            category = category.name,
            cuisine = cuisine.name,
            nutritionPer100g = SerializableNutritionInfo(
                nutritionPer100g.calories,
                nutritionPer100g.proteins,
                nutritionPer100g.fats,
                nutritionPer100g.carbs
            ),
            nutritionPerPortion = SerializableNutritionInfo(
                nutritionPerPortion.calories,
                nutritionPerPortion.proteins,
                nutritionPerPortion.fats,
                nutritionPerPortion.carbs
            ),
            imageUri = imageUri,
            videoUrl = videoUrl
        )
    }
    
    // Returns the id given to the stored recipe; any id already set on the recipe passed in is
    // replaced.
    suspend fun addRecipe(recipe: Recipe): Int {
        // The counter comes from a snapshot taken before edit starts, not from the preferences
        // seen inside the edit block.
        val currentPreferences = context.userRecipesDataStore.data.first()
        val nextId = getNextRecipeId(currentPreferences)
        
        context.userRecipesDataStore.edit { preferences ->
            val currentRecipesJson = preferences[userRecipesKey] ?: ""
            val currentRecipes = if (currentRecipesJson.isBlank()) {
                emptyList()
            } else {
                try {
                    json.decodeFromString<List<SerializableRecipe>>(currentRecipesJson)
                } catch (e: Exception) {
                    // If the stored list does not decode, it is treated as empty, so afterwards
                    // the saved list holds only the new recipe.
                    emptyList()
                }
            }
            
            val newRecipe = recipe.copy(id = nextId)
            val updatedRecipes = currentRecipes + newRecipe.toSerializableRecipe()
            preferences[userRecipesKey] = json.encodeToString(updatedRecipes)
            // Example: with no stored counter the recipe gets id 10000 and the counter is saved as
            // "10001".
            preferences[nextIdKey] = (nextId + 1).toString()
        }
        
        return nextId
    }
    
    suspend fun updateRecipe(recipe: Recipe) {
        context.userRecipesDataStore.edit { preferences ->
            val currentRecipesJson = preferences[userRecipesKey] ?: ""
            val currentRecipes = if (currentRecipesJson.isBlank()) {
                emptyList()
            } else {
                try {
                    json.decodeFromString<List<SerializableRecipe>>(currentRecipesJson)
                } catch (e: Exception) {
                    emptyList()
                }
            }
            
            // Entries with a matching id are replaced in place; if none matches, the list is
            // written back unchanged and nothing is added.
            val updatedRecipes = currentRecipes.map { 
                if (it.id == recipe.id) recipe.toSerializableRecipe() else it 
            }
            preferences[userRecipesKey] = json.encodeToString(updatedRecipes)
        }
    }
    
    suspend fun deleteRecipe(recipeId: Int) {
        context.userRecipesDataStore.edit { preferences ->
            val currentRecipesJson = preferences[userRecipesKey] ?: ""
            val currentRecipes = if (currentRecipesJson.isBlank()) {
                emptyList()
            } else {
                try {
                    json.decodeFromString<List<SerializableRecipe>>(currentRecipesJson)
                } catch (e: Exception) {
                    emptyList()
                }
            }
            
            val updatedRecipes = currentRecipes.filter { it.id != recipeId }
            // Removing the key when nothing is left makes readers take the blank path to an empty
            // list.
            if (updatedRecipes.isEmpty()) {
                preferences.remove(userRecipesKey)
            } else {
                preferences[userRecipesKey] = json.encodeToString(updatedRecipes)
            }
        }
    }
    
    private fun getNextRecipeId(preferences: Preferences): Int {
        val nextIdStr = preferences[nextIdKey] ?: "10000"
        // Missing text defaults to "10000" and non-numeric text to 10000; for example, a stored
        // "42" parses but is raised to 10000 below.
        val nextId = nextIdStr.toIntOrNull() ?: 10000
        // Ensure ID is at least 10000 for user recipes
        return if (nextId >= 10000) nextId else 10000
    }
}
