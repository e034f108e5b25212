/*
 * Fixed set of recipe categories, each carrying a Russian label for display.
 */
package com.bellalia.myrecipes.data

enum class RecipeCategory(val displayName: String) {
    SWEET("Сладкое"),
    SOUPS("Супы"),
    HOT_DISHES("Горячее"),
    DRINKS("Напитки"),
    BREAKFASTS("Завтраки"),
    BAKING("Выпечка"),
    SNACKS("Закуски"),
    OTHER("Другое")
}
