/*
 * Turns recipe enums and ingredient text into display strings for the chosen language. Cuisine and
 * RecipeCategory each get a Composable overload that reads the Context from composition and hands
 * off to a Context overload, which maps each value to a string resource. Ingredient names go
 * through a fixed Russian-keyed dictionary that yields English, and free text goes through
 * TranslationService's cache. Both paths return the input unchanged when the target code is "ru"
 * or when nothing matches, and the list variants map each item through the single-item function.
 */
package com.bellalia.myrecipes.utils

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.bellalia.myrecipes.R
import com.bellalia.myrecipes.data.Cuisine
import com.bellalia.myrecipes.data.RecipeCategory
import java.util.Locale

// Extension function для локализации названий кухонь - Composable версия
@Composable
fun Cuisine.getLocalizedDisplayName(): String {
    // LocalContext.current can only be read during composition, so this overload exists for UI
    // code, and the Context overload does the real lookup.
    val context = LocalContext.current
    return getLocalizedDisplayName(context)
}

// Non-Composable версия для использования вне Composable функций
fun Cuisine.getLocalizedDisplayName(context: Context): String {
    // With no else branch, this when must cover every Cuisine value, so adding a value means
    // mapping it to a resource here before the code compiles.
    return when (this) {
        Cuisine.ALL -> context.getString(R.string.cuisine_all)
        Cuisine.RUSSIAN -> context.getString(R.string.cuisine_russian)
        Cuisine.UKRAINIAN -> context.getString(R.string.cuisine_ukrainian)
        Cuisine.UZBEK -> context.getString(R.string.cuisine_uzbek)
        Cuisine.ITALIAN -> context.getString(R.string.cuisine_italian)
        Cuisine.FRENCH -> context.getString(R.string.cuisine_french)
        Cuisine.JAPANESE -> context.getString(R.string.cuisine_japanese)
        Cuisine.CHINESE -> context.getString(R.string.cuisine_chinese)
        Cuisine.MEXICAN -> context.getString(R.string.cuisine_mexican)
        Cuisine.GEORGIAN -> context.getString(R.string.cuisine_georgian)
        Cuisine.TURKISH -> context.getString(R.string.cuisine_turkish)
        Cuisine.INDIAN -> context.getString(R.string.cuisine_indian)
        Cuisine.AMERICAN -> context.getString(R.string.cuisine_american)
        Cuisine.OTHER -> context.getString(R.string.cuisine_other)
    }
}

// Extension function для локализации названий категорий - Composable версия
@Composable
fun RecipeCategory.getLocalizedDisplayName(): String {
    val context = LocalContext.current
    return getLocalizedDisplayName(context)
}

// Non-Composable версия для использования вне Composable функций
fun RecipeCategory.getLocalizedDisplayName(context: Context): String {
    // This when is exhaustive over RecipeCategory in the same way, so each new category needs its
    // own string resource entry.
    return when (this) {
        RecipeCategory.SWEET -> context.getString(R.string.category_sweet)
        RecipeCategory.SOUPS -> context.getString(R.string.category_soups)
        RecipeCategory.HOT_DISHES -> context.getString(R.string.category_hot_dishes)
        RecipeCategory.DRINKS -> context.getString(R.string.category_drinks)
        RecipeCategory.BREAKFASTS -> context.getString(R.string.category_breakfasts)
        RecipeCategory.BAKING -> context.getString(R.string.category_baking)
        RecipeCategory.SNACKS -> context.getString(R.string.category_snacks)
        RecipeCategory.OTHER -> context.getString(R.string.category_other)
    }
}

// Простейшая система перевода ингредиентов
fun translateIngredient(ingredientName: String, targetLanguageCode: String): String {
    // The match is exact and case-sensitive, so any other code, "RU" included, falls through to
    // the dictionary and gets English.
    if (targetLanguageCode == "ru") {
        return ingredientName
    }
    
    // Простейший словарь переводов ингредиентов RU -> EN
    val normalizedName = ingredientName.lowercase(Locale.getDefault()).trim()
    val translation = ingredientTranslations[normalizedName]
    
    return if (translation != null) {
        // Сохраняем регистр первой буквы
        if (ingredientName.first().isUpperCase()) {
            translation.replaceFirstChar { it.uppercaseChar() }
        } else {
            translation
        }
    } else {
        // On a miss the original string comes back untouched, including its case and surrounding
        // spaces.
        ingredientName
    }
}

// Список переводов ингредиентов
private val ingredientTranslations = mapOf(
    // Основные продукты
    "мука" to "flour",
    "сахар" to "sugar",
    "соль" to "salt",
    "перец" to "pepper",
    "масло" to "butter",
    "молоко" to "milk",
    "яйца" to "eggs",
    "яйцо" to "egg",
    
    // Овощи
    "помидоры" to "tomatoes",
    "помидор" to "tomato",
    "лук" to "onion",
    "чеснок" to "garlic",
    "морковь" to "carrot",
    "картофель" to "potato",
    
    // Мясо и рыба
    "курица" to "chicken",
    "говядина" to "beef",
    "свинина" to "pork",
    "рыба" to "fish",
    
    // Молочные продукты
    "сыр" to "cheese",
    "творог" to "cottage cheese",
    "сметана" to "sour cream",
    "майонез" to "mayonnaise",
    
    // Растительные масла
    "уксус" to "vinegar",
    "растительное масло" to "vegetable oil",
    "подсолнечное масло" to "sunflower oil",
    "оливковое масло" to "olive oil",
    
    // Жидкости
    "вода" to "water",
    "бульон" to "broth",
    
    // Крупы и зерна
    "рис" to "rice",
    "гречка" to "buckwheat",
    "макароны" to "pasta",
    "хлеб" to "bread",
    
    // Специи и зелень
    "зелень" to "herbs",
    "укроп" to "dill",
    "петрушка" to "parsley",
    "базилик" to "basil",
    
    // Фрукты и ягоды
    "лимон" to "lemon",
    "апельсин" to "orange",
    "яблоко" to "apple",
    "банан" to "banana",
    "клубника" to "strawberry",
    
    // Орехи
    "орехи" to "nuts",
    "миндаль" to "almonds",
    
    // Сладости
    "шоколад" to "chocolate",
    "какао" to "cocoa",
    
    // Напитки
    "кофе" to "coffee",
    "чай" to "tea",
    "мед" to "honey",
    
    // Специи
    "ваниль" to "vanilla",
    "корица" to "cinnamon",
    "имбирь" to "ginger",
    "перец черный" to "black pepper",
    "перец красный" to "red pepper",
    "паприка" to "paprika",
    "куркума" to "turmeric",
    "лавровый лист" to "bay leaf",
    "укроп сушеный" to "dried dill",
    "петрушка сушеная" to "dried parsley"
)

// Функция для перевода списка ингредиентов
fun translateIngredients(ingredients: List<String>, targetLanguageCode: String): List<String> {
    // The result has the same length and order as the input, so indexes still line up with the
    // source list.
    return ingredients.map { translateIngredient(it, targetLanguageCode) }
}

/**
 * The "ru" target skips the cache entirely. For any other code, a null lookup returns the original
 * text.
 */
fun translateText(text: String, targetLanguageCode: String): String {
    if (targetLanguageCode == "ru") {
        return text
    }
    
    // Проверяем кэш переводов
    return TranslationService.getCachedTranslation(text, targetLanguageCode)
        ?: text // Если нет в кэше, возвращаем оригинал
}

/**
 * Each text is looked up on its own. Output keeps input order, and untranslated items appear in
 * the original language.
 */
fun translateTexts(texts: List<String>, targetLanguageCode: String): List<String> {
    return texts.map { translateText(it, targetLanguageCode) }
}
