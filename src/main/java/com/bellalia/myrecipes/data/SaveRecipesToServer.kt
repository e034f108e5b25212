package com.bellalia.myrecipes.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.first

/**
 * Сохраняет список рецептов на сервер
 * @param recipes Список рецептов для сохранения
 * @param context Контекст для получения info о текущем пользователе (опционально)
 */
suspend fun saveRecipesToServer(
    context: Context? = null,
    recipes: List<Recipe>
) {
    // Получаем ID текущего пользователя если доступен контекст
    val userId = context?.let { ctx ->
        try {
            val authManager = AuthManager(ctx)
            // A missing user, a non-numeric id or any exception gives null, and saving then goes
            // ahead without a user id.
            authManager.currentUserFlow.first()?.id?.toIntOrNull()
        } catch (e: Exception) {
            null
        }
    }
    
    // Recipes are sent one by one, so a failed or throwing save is only logged and the rest still
    // go out.
    recipes.forEach { recipe ->
        try {
            val result = RecipeRepository.recipeApiService.saveRecipe(recipe, userId)
            result.onSuccess { recipeId ->
                Log.d("RecipeRepository", "Рецепт '${recipe.name}' сохранен на сервере с ID: $recipeId")
            }.onFailure { error ->
                Log.w("RecipeRepository", "Не удалось сохранить рецепт '${recipe.name}': ${error.message}")
            }
        } catch (e: Exception) {
            Log.e("RecipeRepository", "Ошибка при сохранении рецепта '${recipe.name}'", e)
        }
    }
}
