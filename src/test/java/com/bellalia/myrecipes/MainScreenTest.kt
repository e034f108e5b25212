/*
 * Tests the app's main screen as a user drives it, checking both what the screen shows and what
 * ends up in SettingsManager, FavoritesManager, RecipeRepository and the recipe web API. The
 * helpers type into a field found by its placeholder, count nodes whose text matches exactly, and
 * wait up to ten seconds for a label, because Gemini and web API replies arrive asynchronously.
 * Tests that need Gemini must call useGemini before typing a query. Saved state is read as the
 * first value of each manager's flow inside runBlocking, often polled with waitUntil because the
 * writes finish after the screen updates.
 */
package com.bellalia.myrecipes

import androidx.annotation.StringRes
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bellalia.myrecipes.data.Cuisine
import com.bellalia.myrecipes.data.FavoritesManager
import com.bellalia.myrecipes.data.GeminiApiErrorManager
import com.bellalia.myrecipes.data.RecipeApiService
import com.bellalia.myrecipes.data.RecipeRepository
import com.bellalia.myrecipes.data.SettingsManager
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Jobs 2-9: the main screen, its result lists and the popular recipes, from the app's start. */
@Config(qualifiers = "w400dp-h3000dp") // tall enough that a result list composes every card
class MainScreenTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use builds a new SettingsManager over the
     * test's context.
     */
    private val settings get() = SettingsManager(context)

    /**
     * Saves the key first and only then initialises the repository's Gemini service from the
     * context, so that initialisation finds a key in the settings.
     */
    private fun useGemini() = runBlocking {
        settings.setGeminiApiKey("test-key")
        RecipeRepository.initializeGeminiServiceFromContext(context)
    }

    /** How many recipes named [name] the web API stand-in holds. */
    private fun saved(name: String) =
        runBlocking { RecipeApiService().fetchRecipes(search = name).getOrThrow().count { it.name == name } }

    /**
     * The same helper serves the search box and the ingredients box, which differ only in their
     * placeholder text.
     */
    private fun type(@StringRes placeholder: Int, input: String) =
        rule.onNodeWithText(text(placeholder)).performTextInput(input)

    /**
     * The match is exact and case-sensitive, so "Плов" and "Блюдо: Плов" are counted as different
     * cards.
     */
    private fun count(label: String) = rule.onAllNodesWithText(label).fetchSemanticsNodes().size

    /**
     * Fails the test with a timeout if no node shows the label within 10 000 ms.
     */
    private fun await(label: String) = rule.waitUntil(10_000) { count(label) > 0 }

    private fun showRecipes() {
        tap(text(R.string.show_recipes))
        // Formatting recipes_count with 0 and cutting before the first "0" keeps the header's
        // fixed text before the number, so the substring wait below matches the header for any
        // count.
        val found = text(R.string.recipes_count, 0).substringBefore("0")
        rule.waitUntil(10_000) { rule.onAllNodesWithText(found, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Expects the search to show the merged "Плов" card and a "Блюдо: Плов" card from Gemini, and
     * the Gemini recipe to be saved so that its count on the web API rises above the one taken
     * before.
     */
    @Test fun textSearchFindsLocalAndGeminiRecipesAndSavesGeminiOnes() {
        useGemini()
        val before = saved("Блюдо: Плов")
        // A throwaway query is typed and cleared with the "Очистить" button first, so the later
        // search also checks that clearing empties the box.
        type(R.string.search_placeholder, "абв")
        rule.onNodeWithContentDescription("Очистить").performClick()
        type(R.string.search_placeholder, "Плов")
        showRecipes()
        await("Блюдо: Плов")
        // Gemini's "Плов" merges with the local one by name.
        assertEquals(1, count("Плов"))
        assertEquals(0, count("Блины"))
        // The save finishes after the results are shown, so this waits instead of asserting at
        // once.
        rule.waitUntil(10_000) { saved("Блюдо: Плов") > before }
    }

    @Test fun ingredientsAddChipsAndHistoryAndFindTheirRecipes() {
        useGemini()
        val before = saved("Блюдо: яйца, молоко")
        // One entry holding two words must become two chips and two history entries, in the order
        // typed.
        type(R.string.enter_ingredients_placeholder, "яйца молоко")
        rule.onNodeWithContentDescription("Добавить").performClick()
        rule.waitUntil(10_000) { runBlocking { settings.ingredientsHistoryFlow.first() } == listOf("яйца", "молоко") }
        // Each chip has its own remove button, so two buttons means two chips.
        assertEquals(2, rule.onAllNodesWithContentDescription(text(R.string.remove)).fetchSemanticsNodes().size)
        await(text(R.string.ingredients_history))
        assertEquals(2, count("яйца")) // the added chip and the history chip
        // Adding an ingredient that is already a chip must add neither a chip nor a history entry,
        // so both counts stay at two.
        type(R.string.enter_ingredients_placeholder, "яйца")
        rule.onNodeWithContentDescription("Добавить").performClick()
        rule.waitForIdle()
        assertEquals(2, rule.onAllNodesWithContentDescription(text(R.string.remove)).fetchSemanticsNodes().size)
        assertEquals(listOf("яйца", "молоко"), runBlocking { settings.ingredientsHistoryFlow.first() })
        // Clearing the history leaves the chips in place, so the search that follows still uses
        // both ingredients.
        tap(text(R.string.clear_all))
        rule.waitUntil(10_000) { runBlocking { settings.ingredientsHistoryFlow.first() }.isEmpty() }
        showRecipes()
        await("Блюдо: яйца, молоко")
        // The message argument puts the recipe's name into the failure text.
        listOf("Блины", "Шарлотка с яблоками", "Масала-чай").forEach { assertEquals(it, 1, count(it)) }
        assertEquals(0, count("Плов"))
        rule.waitUntil(10_000) { saved("Блюдо: яйца, молоко") > before }
    }

    @Test fun categoryAndCuisineNarrowTheListAndTheCuisineIsSaved() {
        tap(text(R.string.category_hot_dishes))
        tap(text(R.string.cuisine_italian))
        showRecipes()
        // With hot dishes and Italian both selected, the header for exactly one recipe and that
        // one pasta must each appear once.
        assertTrue(count(text(R.string.recipes_count, 1)) == 1 && count("Паста с помидорами и базиликом") == 1)
        assertEquals(Cuisine.ITALIAN, runBlocking { settings.settingsFlow.first() }.selectedCuisine)
        // Leaves the results and returns to the main screen, where the Italian cuisine saved above
        // is selected again.
        rule.onNodeWithContentDescription(text(R.string.back)).performClick()
        // The saved cuisine comes back; a second tap on a category unselects it.
        tap(text(R.string.category_hot_dishes))
        tap(text(R.string.category_hot_dishes))
        // With the category unselected and only the saved cuisine left, both Italian recipes must
        // show and "Плов" must not.
        showRecipes()
        listOf("Паста с помидорами и базиликом", "Брускетта с помидорами").forEach { assertEquals(it, 1, count(it)) }
        assertEquals(0, count("Плов"))
    }

    @Test fun recipesOfTheWebApiJoinTheList() {
        // Waits for the repository to report the web API's recipes as loaded, because until then
        // the list holds only local ones.
        rule.waitUntil(10_000) { RecipeRepository.areServerRecipesLoaded() }
        showRecipes()
        listOf("Блины", "Гречневая каша с маслом", "Картофельное пюре").forEach { assertEquals(it, 1, count(it)) }
        // Recipes with ids 101 and 102 must be in the repository next to the local ones.
        assertTrue(RecipeRepository.getAllRecipes().map { it.id }.containsAll(listOf(101, 102)))
    }

    @Test fun geminiFailureShowsTheErrorDialogAndOkClearsIt() {
        // Kept so the finally block can put the property back after the test.
        val url = System.getProperty("myrecipes.gemini.url")
        // Binding to port 0 takes a free port from the OS, and use closes the socket at once,
        // leaving nothing listening there, so a connection to that port fails.
        val closedPort = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        try {
            // Set before useGemini so the Gemini service is initialised after the change.
            System.setProperty("myrecipes.gemini.url", "http://127.0.0.1:$closedPort")
            useGemini()
            type(R.string.search_placeholder, "Плов")
            showRecipes()
            // The failed Gemini call must raise the "API Key Error" dialog.
            await("API Key Error")
            assertEquals(1, count("Плов")) // the local results stay
            tap("OK")
            // Pressing OK must reset the shared error state as well as close the dialog.
            assertEquals(false, GeminiApiErrorManager.hasError.value)
            assertGone("API Key Error")
        } finally {
            System.setProperty("myrecipes.gemini.url", url)
        }
    }

    @Test fun popularRecipesShowSix() {
        tap(text(R.string.popular_recipes))
        await(text(R.string.most_popular_recipes))
        assertShown(text(R.string.choose_from_popular))
        // Each popular card has one add-to-favourites heart, so six hearts means six cards.
        assertEquals(6, rule.onAllNodesWithContentDescription(text(R.string.add_to_favorites)).fetchSemanticsNodes().size)
        // The first six recipes of the repository are the ones that must be on screen, once each.
        RecipeRepository.getAllRecipes().take(6).forEach { assertEquals(it.name, 1, count(it.name)) }
    }

    @Test fun dishesAndDrinksSplitWhenTheSettingIsOn() {
        // Saved before the search so the result list is built with dishes and drinks apart.
        runBlocking { settings.updateSeparateDishesAndDrinks(true) }
        rule.waitUntil(10_000) { RecipeRepository.areServerRecipesLoaded() }
        type(R.string.search_placeholder, "молоко")
        showRecipes()
        await(text(R.string.dishes))
        // The drinks header joins the drink's category label; the drink follows every dish.
        assertEquals(2, count(text(R.string.drinks)))
        // Top edge in root coordinates; a larger value is further down the screen.
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // Expects "Блины", then "Картофельное пюре", then the drink "Масала-чай", from top to
        // bottom.
        assertTrue(top("Масала-чай") > top("Картофельное пюре") && top("Картофельное пюре") > top("Блины"))
    }

    @Test fun heartTogglesTheFavourite() {
        val favorites = FavoritesManager(context).favoritesFlow
        tap(text(R.string.popular_recipes))
        await(text(R.string.most_popular_recipes))
        // Taps the first card's heart; the wait below expects recipe id 1 to become the only
        // favourite.
        rule.onAllNodesWithContentDescription(text(R.string.add_to_favorites))[0].performClick()
        rule.waitUntil(10_000) { runBlocking { favorites.first() } == setOf(1) }
        // Once the recipe is a favourite its heart turns into the only remove-from-favourites
        // button.
        rule.onNodeWithContentDescription(text(R.string.remove_from_favorites)).performClick()
        rule.waitUntil(10_000) { runBlocking { favorites.first() }.isEmpty() }
    }
}
