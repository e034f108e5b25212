/*
 * Turns a Recipe into a plain-text message in the user's saved language and hands it to other apps
 * through Android share intents. Each share method reads the language code, builds the text with
 * formatRecipeText, then either targets the named app by package inside a chooser or, if that
 * package is not found, opens a web share URL carrying the percent-encoded text. shareRecipe sets
 * no package and leaves the choice to the system chooser. The language is read again on every
 * share call, so a settings change applies to the next share without any cached state.
 */
package com.bellalia.myrecipes.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.bellalia.myrecipes.data.Recipe
import com.bellalia.myrecipes.data.SettingsManager

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

object ShareHelper {

    // Reads the saved language; falls back to "ru" if settings can't be loaded.
    private fun getLanguageCode(context: Context): String {
        // runBlocking blocks the calling thread until settingsFlow emits once; first() takes that
        // value and stops collecting, and any exception from creating or reading the settings
        // yields "ru".
        return runBlocking {
            try {
                SettingsManager(context).settingsFlow.first().languageCode
            } catch (e: Exception) {
                "ru"
            }
        }
    }

    /**
     * Name, description and instructions go through translateText/translateTexts with the language
     * code, while the section labels below are fixed Russian strings whatever that code is.
     */
    private fun formatRecipeText(recipe: Recipe, languageCode: String): String {
        val recipeName = translateText(recipe.name, languageCode)
        val recipeDescription = translateText(recipe.description, languageCode)
        val translatedInstructions = translateTexts(recipe.instructions, languageCode)

        return buildString {
            append("🍳 $recipeName\n\n")
            append("$recipeDescription\n\n")
            append("⏱ Время приготовления: ${recipe.cookingTime} мин\n")
            append("👥 Порций: ${recipe.servings}\n\n")
            append("📋 Ингредиенты:\n")
            recipe.ingredients.forEach { ingredient ->
                append("• ${ingredient.getTranslatedDisplayString(languageCode)}\n")
            }
            append("\n📝 Способ приготовления:\n")
            // Steps are numbered from 1 by index, so instructions ["Boil", "Serve"] become "1.
            // Boil\n2. Serve\n".
            translatedInstructions.forEachIndexed { index, instruction ->
                append("${index + 1}. $instruction\n")
            }
            append("\n📊 КБЖУ на 100г: ")
            // toInt() truncates toward zero, so 152.9 kcal prints as 152, while proteins, fats and
            // carbs print with their default number format, for example 3.5 as "3.5".
            append("${recipe.nutritionPer100g.calories.toInt()} ккал | ")
            append("Б: ${recipe.nutritionPer100g.proteins}г | ")
            append("Ж: ${recipe.nutritionPer100g.fats}г | ")
            append("У: ${recipe.nutritionPer100g.carbs}г\n")
        }
    }

    /**
     * getPackageInfo throws when the package is not found; catching Exception turns that and any
     * other failure into false, which sends the caller to its web fallback.
     */
    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * setPackage limits the ACTION_SEND intent to WhatsApp, and createChooser wraps it with a
     * titled dialog.
     */
    fun shareToWhatsApp(context: Context, recipe: Recipe) {
        val languageCode = getLanguageCode(context)
        val text = formatRecipeText(recipe, languageCode)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage(WHATSAPP_PACKAGE)
            putExtra(Intent.EXTRA_TEXT, text)
        }

        if (isAppInstalled(context, WHATSAPP_PACKAGE)) {
            context.startActivity(Intent.createChooser(intent, "Поделиться через WhatsApp"))
        } else {
            val webIntent = Intent(Intent.ACTION_VIEW).apply {
                // Uri.encode percent-encodes the whole message so newlines, emoji and '&' stay
                // inside the text query parameter instead of splitting the URL.
                data = Uri.parse("https://wa.me/?text=${Uri.encode(text)}")
            }
            context.startActivity(webIntent)
        }
    }

    /**
     * Same flow as shareToWhatsApp: app intent when the Telegram package is found, otherwise the
     * t.me share URL with the encoded text.
     */
    fun shareToTelegram(context: Context, recipe: Recipe) {
        val languageCode = getLanguageCode(context)
        val text = formatRecipeText(recipe, languageCode)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage(TELEGRAM_PACKAGE)
            putExtra(Intent.EXTRA_TEXT, text)
        }

        if (isAppInstalled(context, TELEGRAM_PACKAGE)) {
            context.startActivity(Intent.createChooser(intent, "Поделиться через Telegram"))
        } else {
            val webIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://t.me/share/url?url=&text=${Uri.encode(text)}")
            }
            context.startActivity(webIntent)
        }
    }

    fun shareToVK(context: Context, recipe: Recipe) {
        val languageCode = getLanguageCode(context)
        val text = formatRecipeText(recipe, languageCode)
        // The translated name is used only by the web fallback, where it goes into the separate
        // title parameter alongside the full text.
        val recipeName = translateText(recipe.name, languageCode)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage(VK_PACKAGE)
            putExtra(Intent.EXTRA_TEXT, text)
        }

        if (isAppInstalled(context, VK_PACKAGE)) {
            context.startActivity(Intent.createChooser(intent, "Поделиться через ВКонтакте"))
        } else {
            val webIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://vk.com/share.php?title=${Uri.encode(recipeName)}&text=${Uri.encode(text)}")
            }
            context.startActivity(webIntent)
        }
    }

    fun shareToOdnoklassniki(context: Context, recipe: Recipe) {
        val languageCode = getLanguageCode(context)
        val text = formatRecipeText(recipe, languageCode)
        // As in shareToVK, the translated name fills the title parameter and the full text fills
        // description in the web fallback.
        val recipeName = translateText(recipe.name, languageCode)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage(OK_PACKAGE)
            putExtra(Intent.EXTRA_TEXT, text)
        }

        if (isAppInstalled(context, OK_PACKAGE)) {
            context.startActivity(Intent.createChooser(intent, "Поделиться через Одноклассники"))
        } else {
            val webIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://connect.ok.ru/offer?url=&title=${Uri.encode(recipeName)}&description=${Uri.encode(text)}")
            }
            context.startActivity(webIntent)
        }
    }

    /**
     * Same pattern for Facebook; the fallback puts the encoded text in the quote parameter.
     */
    fun shareToFacebook(context: Context, recipe: Recipe) {
        val languageCode = getLanguageCode(context)
        val text = formatRecipeText(recipe, languageCode)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage(FACEBOOK_PACKAGE)
            putExtra(Intent.EXTRA_TEXT, text)
        }

        if (isAppInstalled(context, FACEBOOK_PACKAGE)) {
            context.startActivity(Intent.createChooser(intent, "Поделиться через Facebook"))
        } else {
            val webIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://www.facebook.com/sharer/sharer.php?u=&quote=${Uri.encode(text)}")
            }
            context.startActivity(webIntent)
        }
    }

    /**
     * With no package set, the chooser lists the apps that accept text/plain, and EXTRA_SUBJECT
     * gives the translated name to apps that use a subject line.
     */
    fun shareRecipe(context: Context, recipe: Recipe) {
        val languageCode = getLanguageCode(context)
        val text = formatRecipeText(recipe, languageCode)
        val recipeName = translateText(recipe.name, languageCode)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, recipeName)
        }
        context.startActivity(Intent.createChooser(intent, "Поделиться рецептом"))
    }

    /**
     * Package names used both to probe installation in isAppInstalled and to target the
     * ACTION_SEND intents.
     */
    private const val WHATSAPP_PACKAGE = "com.whatsapp"
    private const val TELEGRAM_PACKAGE = "org.telegram.messenger"
    private const val VK_PACKAGE = "com.vkontakte.android"
    private const val OK_PACKAGE = "ru.ok.android"
    private const val FACEBOOK_PACKAGE = "com.facebook.katana"
}
