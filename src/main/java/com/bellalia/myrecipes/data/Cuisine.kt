/*
 * Lists cuisine categories by country or region, each holding its Russian label in displayName,
 * along with ALL and a catch-all OTHER.
 */
package com.bellalia.myrecipes.data

/**
 * Категории кухни (страны/регионы)
 */
enum class Cuisine(val displayName: String) {
    ALL("Все кухни"),
    RUSSIAN("Русская"),
    UKRAINIAN("Украинская"),
    UZBEK("Узбекская"),
    ITALIAN("Итальянская"),
    FRENCH("Французская"),
    JAPANESE("Японская"),
    CHINESE("Китайская"),
    MEXICAN("Мексиканская"),
    GEORGIAN("Грузинская"),
    TURKISH("Турецкая"),
    INDIAN("Индийская"),
    AMERICAN("Американская"),
    OTHER("Другая")
}
