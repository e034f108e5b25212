/*
 * Sets up every UI and data test class. StandIns.start runs once per class before any test, the
 * compose rule launches MainActivity for each test, and resetState then empties settings,
 * favourites, user recipes, cooking history and Gemini state. The helpers find nodes by text and
 * wait up to ten seconds, so tests read as what a user sees and taps.
 */
package com.bellalia.myrecipes

import androidx.annotation.StringRes
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bellalia.myrecipes.data.CookingHistoryManager
import com.bellalia.myrecipes.data.FavoritesManager
import com.bellalia.myrecipes.data.GeminiApiErrorManager
import com.bellalia.myrecipes.data.RecipeRepository
import com.bellalia.myrecipes.data.Settings
import com.bellalia.myrecipes.data.SettingsManager
import com.bellalia.myrecipes.data.UserRecipesManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

/** Base of the app's tests: the stand-ins on 127.0.0.1, then MainActivity as a user starts it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIns() { StandIns.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read from the rule on each access rather than stored.
     */
    val context get() = rule.activity

    /** DataStore and the repository outlive a test in Robolectric's sandbox: each test leaves them new. */
    @After fun resetState() = runBlocking {
        // Writing Settings() restores the defaults, so the next test starts in the default
        // language with default switches.
        SettingsManager(context).run { updateSettings(Settings()); clearIngredientsHistory(); setGeminiApiKey(null) }
        FavoritesManager(context).run { favoritesFlow.first().forEach { removeFromFavorites(it) } }
        UserRecipesManager(context).run { userRecipesFlow.first().forEach { deleteRecipe(it.id) } }
        CookingHistoryManager(context).clearCookingHistory()
        // With null, the repository is left without a Gemini service, which undoes any key a test
        // enabled.
        RecipeRepository.initializeGeminiService(null)
        GeminiApiErrorManager.clearError()
    }

    fun text(@StringRes id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    /** Scrolls to the first node with [label] and taps it. */
    fun tap(label: String, substring: Boolean = false) {
        // performScrollTo throws on nodes outside a scrollable container, so its failure is
        // ignored and the click still happens.
        rule.onAllNodesWithText(label, substring)[0].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    fun waitForText(label: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(label, substring).fetchSemanticsNodes().isNotEmpty() }

    fun assertShown(label: String, substring: Boolean = false) { waitForText(label, substring) }

    /**
     * This check runs at once, without waiting, so it only suits a screen that has already
     * settled.
     */
    fun assertGone(label: String) = rule.onNodeWithText(label).assertDoesNotExist()
}
