package com.bellalia.myrecipes.data

import com.bellalia.myrecipes.utils.translateIngredient

/**
 * Ингредиент с весом и единицей измерения
 */
data class Ingredient(
    val name: String,            // Название
    val weight: Double,          // Вес в указанных единицах
    val unit: String = "г"       // Единица измерения
) {
    /**
     * Возвращает строку для отображения: "200г мука" или "2шт яйцо"
     */
    fun getDisplayString(): String {
        // Zero or negative weight shows only the name, with no number or unit.
        return if (weight > 0) {
            // Whole weights drop the fraction: 200.0 gives "200г мука", 2.5 gives "2.5г мука". The
            // default locale may print a comma.
            val weightStr = if (weight % 1.0 == 0.0) {
                weight.toInt().toString()
            } else {
                String.format("%.1f", weight)
            }
            "$weightStr$unit $name"
        } else {
            name
        }
    }

    /**
     * Возвращает строку для отображения на указанном языке
     */
    fun getTranslatedDisplayString(languageCode: String): String {
        // Translated once, before the weight check, so both branches show the same name.
        val translatedName = translateIngredient(name, languageCode)
        return if (weight > 0) {
            val weightStr = if (weight % 1.0 == 0.0) {
                weight.toInt().toString()
            } else {
                String.format("%.1f", weight)
            }
            "$weightStr$unit $translatedName"
        } else {
            translatedName
        }
    }
}
