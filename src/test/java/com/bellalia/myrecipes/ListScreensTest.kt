/*
 * Drives the favourites, my recipes and cooking history screens as a user would, starting from the
 * main screen's sections, and ends with one test that calls the three managers directly. The
 * helpers go back, open a section once its title shows, wait for a text to vanish, and mark a
 * recipe cooked from the popular list. Another helper reads a node's vertical position, which the
 * tests use to compare list order.
 */
package com.bellalia.myrecipes

import androidx.annotation.StringRes
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bellalia.myrecipes.data.CookingHistoryManager
import com.bellalia.myrecipes.data.FavoritesManager
import com.bellalia.myrecipes.data.Ingredient
import com.bellalia.myrecipes.data.RecipeRepository
import com.bellalia.myrecipes.data.UserRecipesManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Favourites, my recipes and cooking history (jobs 17-19, 29), reached from the main screen's sections. */
class ListScreensTest : AppTest() {

    private fun back() {
        // Taking [0] avoids the failure a single-node lookup raises when several nodes match.
        rule.onAllNodesWithContentDescription(text(R.string.back))[0].performClick()
        rule.waitForIdle()
    }

    /**
     * The tap waits for the title, so it does not fail before the main screen has drawn it.
     */
    private fun section(@StringRes id: Int) { waitForText(text(id)); tap(text(id)) }

    /**
     * Unlike assertGone, this polls for up to ten seconds until no node has the text.
     */
    private fun gone(label: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isEmpty() }

    /** Opens [name] from the popular list, marks it as cooked and goes back to the main screen. */
    private fun cook(name: String) {
        section(R.string.popular_recipes)
        waitForText(name)
        tap(name)
        tap(text(R.string.mark_as_cooked))
        waitForText(text(R.string.recipe_added_to_history))
        back()
    }

    /**
     * A smaller y means higher on the screen.
     */
    private fun top(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y

    @Test
    fun favouriteFromMainScreenIsListedAndLeavesWhenUnfavourited() {
        section(R.string.popular_recipes)
        waitForText("Блины")
        // This targets the favourite button inside the row showing "Блины", not the first one on
        // the screen.
        rule.onNode(hasContentDescription(text(R.string.add_to_favorites)) and hasAnyAncestor(hasText("Блины")))
            .performClick()
        // The icon switching to "remove" shows that the favourite was saved.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription(text(R.string.remove_from_favorites)).fetchSemanticsNodes().isNotEmpty()
        }
        back()
        section(R.string.favorite_recipes)
        waitForText("Блины")
        assertGone("Плов")
        rule.onNodeWithContentDescription(text(R.string.remove_from_favorites)).performClick()
        waitForText(text(R.string.no_favorites))
        gone("Блины")
    }

    @Test
    fun addedRecipeIsListedOpensSurvivesRestartAndIsDeleted() {
        section(R.string.my_recipes)
        waitForText(text(R.string.no_added_recipes))
        tap(text(R.string.add_recipe))
        rule.onNodeWithText(text(R.string.name)).performTextInput("Сырники")
        rule.onNodeWithText(text(R.string.ingredients)).performTextInput("творог, яйца")
        // Each newline starts a new step, so three steps are checked later.
        rule.onNodeWithText(text(R.string.cooking_method)).performTextInput("Смешать\nСлепить\nОбжарить")
        tap(text(R.string.add))
        // The form has closed and the list is no longer empty.
        gone(text(R.string.no_added_recipes))
        gone(text(R.string.cooking_method))

        tap("Сырники")
        listOf("творог", "яйца", "Смешать", "Слепить", "Обжарить", text(R.string.video_tutorial)).forEach { waitForText(it) }
        back()

        // Recreating the activity shows that the recipe was stored and not only held in screen
        // state.
        rule.activityRule.scenario.recreate()
        section(R.string.my_recipes)
        waitForText("Сырники")
        rule.onNodeWithContentDescription(text(R.string.remove)).performClick()
        waitForText(text(R.string.no_added_recipes))
        gone("Сырники")
    }

    @Test
    fun cookedRecipesAreListedNewestFirstRemovedOpenedAndCleared() {
        cook("Блины")
        cook("Плов")
        section(R.string.cooking_history)
        waitForText(text(R.string.total_cooked, 2))
        waitForText("Плов")
        // Плов was cooked last, so it is listed above Блины.
        assertTrue(top("Плов") < top("Блины"))

        rule.onNode(hasContentDescription(text(R.string.remove_from_history)) and hasAnyAncestor(hasText("Плов")))
            .performClick()
        waitForText(text(R.string.total_cooked, 1))
        gone("Плов")

        tap("Блины")
        waitForText("Тонкие блины на молоке к завтраку")
        back()
        section(R.string.cooking_history)
        tap(text(R.string.clear_history))
        waitForText(text(R.string.cooking_history_empty))
        waitForText(text(R.string.total_cooked, 0))
    }

    @Test
    fun managerRules() = runBlocking {
        // History: newest first, removal needs both id and time, count per recipe, at most 1000 entries.
        val history = CookingHistoryManager(context)
        history.addCookingHistory(1)
        // The sleep keeps the two cookedAt times apart, so both order and removal by time are
        // unambiguous.
        Thread.sleep(2)
        history.addCookingHistory(2)
        val (second, first) = history.cookingHistoryFlow.first()
        assertEquals(listOf(2, 1), listOf(second.recipeId, first.recipeId))
        // Recipe 2 paired with recipe 1's time matches no entry, so nothing is removed.
        history.removeCookingHistory(2, first.cookedAt)
        assertEquals(2, history.cookingHistoryFlow.first().size)
        history.removeCookingHistory(1, first.cookedAt)
        assertEquals(listOf(second), history.cookingHistoryFlow.first())
        assertEquals(1, history.getCookingCount(2))
        assertEquals(0, history.getCookingCount(1))
        history.clearCookingHistory()
        history.addCookingHistory(1)
        Thread.sleep(2)
        // That makes 1001 entries in all. 1000 are kept, and the oldest, recipe 1, is the one
        // dropped.
        repeat(1000) { history.addCookingHistory(2) }
        val kept = history.cookingHistoryFlow.first()
        assertEquals(1000, kept.size)
        assertEquals(0, history.getCookingCount(1))

        // User recipes: ids from 10000 whatever the caller set, update by id, delete by id.
        val users = UserRecipesManager(context)
        val base = RecipeRepository.getAllRecipes().first { it.id == 1 }
        // The id 5 given here is replaced by one the manager assigns, 10000 or above.
        val id = users.addRecipe(base.copy(id = 5))
        assertTrue(id >= 10000)
        val id2 = users.addRecipe(base.copy(name = "Второй"))
        assertEquals(id + 1, id2)
        users.updateRecipe(base.copy(id = id, name = "Новое", ingredients = listOf(Ingredient("соль", 5.0, "г"))))
        // Id 1 is not a user recipe, so this update changes nothing.
        users.updateRecipe(base.copy(id = 1, name = "Чужой"))
        val updated = users.userRecipesFlow.first()
        // The updated recipe keeps its place in the list.
        assertEquals(listOf("Новое", "Второй"), updated.map { it.name })
        assertEquals(listOf(id, id2), updated.map { it.id })
        assertEquals(listOf(Ingredient("соль", 5.0, "г")), updated[0].ingredients)
        users.deleteRecipe(id)
        assertEquals(listOf(id2), users.userRecipesFlow.first().map { it.id })

        // Favourites: toggle adds then removes one id, leaving the others.
        val favorites = FavoritesManager(context)
        favorites.addToFavorites(3)
        favorites.toggleFavorite(7)
        assertEquals(setOf(3, 7), favorites.favoritesFlow.first())
        favorites.toggleFavorite(3)
        assertEquals(setOf(7), favorites.favoritesFlow.first())
        favorites.toggleFavorite(7)
        assertEquals(emptySet<Int>(), favorites.favoritesFlow.first())
    }
}
