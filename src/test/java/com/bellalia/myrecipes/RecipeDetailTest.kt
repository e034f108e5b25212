/*
 * Tests the detail screen of the local recipe "Блины", opened from the popular list: its texts,
 * video and share intents, servings scaling, shopping mode, the cooked mark, nutrition cards and
 * English translation. Intents are checked through Robolectric's shadow of the activity, which
 * records every activity the screen starts. Some settings are changed through SettingsManager
 * while the screen is open, and the tests then wait for the screen to follow. Changes the app
 * saves, such as shopping list ticks, are undone in finally blocks so other tests start from an
 * empty state.
 */
package com.bellalia.myrecipes

import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.bellalia.myrecipes.data.CookingHistoryManager
import com.bellalia.myrecipes.data.SettingsManager
import com.bellalia.myrecipes.utils.TranslationService
import com.bellalia.myrecipes.utils.translateText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 10-16: the local recipe "Блины" (id 1, 4 servings, breakfast, Russian) opened from the popular list. */
class RecipeDetailTest : AppTest() {
    /**
     * The six ingredient names of the recipe; used to check the saved shopping list and to untick
     * it afterwards.
     */
    private val ingredients = listOf("мука", "молоко", "яйца", "сахар", "соль", "растительное масло")

    /**
     * name can be passed in because in English the popular card shows a translated title.
     */
    private fun openBliny(name: String = "Блины") {
        tap(text(R.string.popular_recipes))
        tap(name)
        // The mark-as-cooked button only exists on the detail screen, so seeing it means the
        // screen has opened.
        waitForText(text(R.string.mark_as_cooked))
    }

    private fun click(description: Int) {
        rule.onNodeWithContentDescription(text(description)).performClick()
        rule.waitForIdle()
    }

    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    /**
     * Each call consumes one recorded intent, so every tap that starts an activity must be read
     * exactly once.
     */
    private fun startedIntent(): Intent = shadowOf(rule.activity).nextStartedActivity

    @Test fun detailShowsTitleLabelsDescriptionIngredientsAndStepsThenGoesBack() {
        openBliny()
        listOf(
            "Блины", text(R.string.category_breakfasts), text(R.string.cuisine_russian),
            "Тонкие блины на молоке к завтраку", "200г мука", "500мл молоко", "2шт яйца",
            text(R.string.cooking_method), "Взбейте яйца с сахаром и солью.",
            "Жарьте блины на разогретой сковороде по минуте с каждой стороны."
        ).forEach { assertShown(it) }
        // Back must return to the popular list and remove the recipe's description from the
        // screen.
        click(R.string.back_button)
        waitForText(text(R.string.popular_recipes))
        assertGone("Тонкие блины на молоке к завтраку")
    }

    @Test fun videoLinkOpensUrlAndUnresolvableLinkShowsSnackbar() {
        openBliny()
        tap(text(R.string.video_tutorial))
        startedIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The video link must open a search results URL rather than a specific video.
            assertTrue(it.dataString!!.startsWith("https://www.youtube.com/results"))
        }
        // The snackbar must not show when the link opened.
        assertGone(text(R.string.failed_to_open_video))
        // With checkActivities on, Robolectric's Instrumentation throws ActivityNotFoundException
        // for an intent that no registered activity resolves, as a device without a browser does.
        val app = shadowOf(rule.activity.application)
        app.checkActivities(true)
        try {
            tap(text(R.string.video_tutorial))
            waitForText(text(R.string.failed_to_open_video))
        } finally {
            // Reset in finally so later intents in the same process resolve again.
            app.checkActivities(false)
        }
    }

    @Test fun servingsScaleWeightsKeepPortionNutritionWithRecalculatedNote() {
        openBliny()
        // At the starting 4 servings the flour shows 200г, not 400г.
        assertGone("400г мука")
        // Four taps take the servings from 4 to 8, so every weight doubles: 200г flour becomes
        // 400г, 500мл milk 1000мл, 2шт eggs 4шт.
        repeat(4) { click(R.string.increase) }
        // The two kcal values are per-portion figures, so they stay at 394 and 182 while the
        // weights double, and a note names the new servings count.
        listOf("400г мука", "1000мл молоко", "4шт яйца", "394 ${text(R.string.kcal)}", "182 ${text(R.string.kcal)}",
            text(R.string.recalculated_for_servings, 8, text(R.string.portions))).forEach { assertShown(it) }
        assertGone("788 ${text(R.string.kcal)}") // a portion's nutrition does not double with the servings
        // Typing: a blank field leaves the servings as they are; 1 scales down and picks the singular.
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("")
        assertShown("400г мука")
        // One serving is a quarter of the base 4: 200г / 4 = 50г, and the note switches to the
        // singular portion word.
        field.performTextReplacement("1")
        assertShown("50г мука")
        assertShown(text(R.string.recalculated_for_servings, 1, text(R.string.portion)))
        // Decreasing from 1 leaves 1, so the flour stays at 50г.
        click(R.string.decrease)
        assertShown("50г мука")
        field.performTextReplacement("4")
        assertShown("200г мука")
        // Back at the recipe's own 4 servings, the recalculated note disappears.
        assertGone(text(R.string.recalculated_for_servings, 4, text(R.string.portions)))
    }

    @Test fun shoppingModeSavesListAndTickSurvivesReopening() {
        val settingsManager = SettingsManager(context)
        // Reads the saved shopping list as it is at the moment of the call.
        fun list() = runBlocking { settingsManager.shoppingListFlow.first() }
        try {
            openBliny()
            tap(text(R.string.shopping_list))
            // Opening shopping mode must save all six ingredients to the list.
            waitUntil { list().map { it.name }.containsAll(ingredients) }
            // The first toggle belongs to "мука"; only that item becomes purchased and "молоко"
            // stays unticked.
            rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            waitUntil { list().any { it.name == "мука" && it.isPurchased } }
            assertTrue(list().none { it.name == "молоко" && it.isPurchased })
            click(R.string.back_button)
            openBliny()
            tap(text(R.string.shopping_list))
            // Waits until a checked toggle is composed, since the reopened screen reads the saved
            // list after its first frame.
            waitUntil { rule.onAllNodes(isOn()).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(isToggleable())[0].assertIsOn()
            rule.onAllNodes(isToggleable())[1].assertIsOff()
        } finally {
            // Unticks every ingredient even if an assertion failed.
            runBlocking { ingredients.forEach { settingsManager.updateShoppingListItem(it, false) } }
        }
    }

    @Test fun markAsCookedAddsHistoryEntryAndShowsSnackbar() {
        openBliny()
        tap(text(R.string.mark_as_cooked))
        waitForText(text(R.string.recipe_added_to_history))
        val history = CookingHistoryManager(context)
        // Id 1 is "Блины", so the history must gain an entry for it.
        waitUntil { runBlocking { history.cookingHistoryFlow.first() }.any { it.recipeId == 1 } }
    }

    @Test fun nutritionCardsHideWhenShowKbjuIsOff() {
        openBliny()
        val cards = listOf(text(R.string.kbju_title), text(R.string.kbju_per_portion), "182 ${text(R.string.kcal)}")
        cards.forEach { assertShown(it) }
        // Turned off while the detail screen stays open, so the screen must react to the saved
        // setting.
        runBlocking { SettingsManager(context).updateShowKBJU(false) }
        waitUntil { rule.onAllNodesWithText(cards[0]).fetchSemanticsNodes().isEmpty() }
        cards.forEach { assertGone(it) }
        // Only the nutrition cards go away; the rest of the screen stays.
        assertShown(text(R.string.mark_as_cooked))
    }

    /** A common phone's screen: on Robolectric's default 320x470 dp the dialog's sixth button gets no height. */
    @Config(qualifiers = "w360dp-h640dp")
    @Test fun eachShareButtonStartsItsIntent() {
        // Each of the five services is checked in turn: open the share dialog, tap the service,
        // then read the VIEW intent it started.
        openBliny()
        listOf(
            "WhatsApp" to "https://wa.me/?text=", "Telegram" to "https://t.me/share/url",
            text(R.string.vk) to "https://vk.com/share.php", text(R.string.odnoklassniki) to "https://connect.ok.ru/offer",
            "Facebook" to "https://www.facebook.com/sharer/sharer.php"
        ).forEach { (button, link) ->
            click(R.string.share)
            tap(button)
            startedIntent().let {
                assertEquals(button, Intent.ACTION_VIEW, it.action)
                // The URL must start with that service's share link and carry the encoded recipe
                // name; the message shows the URL on failure.
                assertTrue(it.dataString, it.dataString!!.startsWith(link) && it.dataString!!.contains("%D0%91%D0%BB%D0%B8%D0%BD%D1%8B"))
            }
            // The dialog must close after each share.
            assertGone(text(R.string.share_recipe))
        }
        click(R.string.share)
        // The last option wraps a SEND intent, carrying the title as subject and a text that lists
        // the ingredients, in a chooser.
        tap(text(R.string.other_app))
        startedIntent().let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            // Uses the untyped getter, which is deprecated on newer SDKs; hence the suppression.
            @Suppress("DEPRECATION") val send = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("Блины", send.getStringExtra(Intent.EXTRA_SUBJECT))
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("200г мука"))
        }
    }

    @Test fun englishTranslatesIngredientNamesAndTitle() {
        runBlocking {
            // The key and the language are saved before TranslationService.initialize, so
            // initialisation runs with both set.
            SettingsManager(context).run { setGeminiApiKey("test-key"); updateLanguageCode("en") }
            TranslationService.initialize(context)
        }
        // Recreating the activity makes it start again with the saved English setting.
        rule.activityRule.scenario.recreate()
        assertShown(text(R.string.popular_recipes))
        openBliny(translateText("Блины", "en"))
        // Amounts and units stay as they are; only the ingredient names are translated.
        listOf("200г flour", "500мл milk", "2шт eggs", text(R.string.category_breakfasts)).forEach { assertShown(it) }
        assertGone("200г мука")
        // The title's translation arrives after the screen opens, so this waits until it is in the
        // cache before comparing.
        waitUntil { TranslationService.getCachedTranslation("Блины", "en") != null }
        val title = TranslationService.getCachedTranslation("Блины", "en")!!
        assertTrue(title != "Блины")
        assertShown(title)
    }
}
