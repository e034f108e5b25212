/*
 * Shopping list entry: an item name and a purchased flag that starts false.
 */
package com.bellalia.myrecipes.data

data class ShoppingListItem(
    val name: String,
    val isPurchased: Boolean = false
)
