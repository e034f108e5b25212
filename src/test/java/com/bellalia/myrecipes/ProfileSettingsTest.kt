/*
 * Tests the profile screen, the sign-in dialog and the settings screen, checking results through
 * AuthManager, AuthApiService and SettingsManager as well as on screen. Each test instance builds
 * its own email from System.nanoTime, so accounts registered on the web API do not clash between
 * tests or runs, and an @After step signs out so a saved session does not carry into the next
 * test. The dialog helpers act only on nodes inside a dialog, scroll to them when they can, and
 * wait for idle after each press. Some tests first register an account directly through the API
 * and then sign in with it through the screens.
 */
package com.bellalia.myrecipes

import android.app.Activity
import android.content.res.Configuration
import androidx.annotation.StringRes
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.bellalia.myrecipes.data.AuthApiService
import com.bellalia.myrecipes.data.AuthManager
import com.bellalia.myrecipes.data.SettingsManager
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

/** Jobs 20-24: profile, the sign-in dialog against the web API stand-in, and settings. */
class ProfileSettingsTest : AppTest() {
    /**
     * JUnit makes a new instance for each test, so each test gets a new address.
     */
    private val email = "cook${System.nanoTime()}@example.com"

    /**
     * Runs after every test, including failed ones.
     */
    @After fun signOut() = runBlocking { AuthManager(context).signOut() }

    private fun openProfile() {
        rule.onNodeWithContentDescription(text(R.string.profile)).performClick()
        rule.waitForIdle()
    }

    /**
     * Limits the match to nodes inside a dialog, so a label such as login that also appears on the
     * profile screen behind it picks the dialog's copy.
     */
    private fun inDialog(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    /**
     * Finds the field by its label and replaces its whole content, so typing into a field again
     * overwrites what was there.
     */
    private fun type(@StringRes field: Int, value: String) =
        inDialog(text(field)).performTextReplacement(value)

    private fun press(label: String) {
        // performScrollTo throws when the node has no scrollable ancestor; runCatching swallows
        // that, so buttons in a dialog that does not scroll are still clicked.
        inDialog(label).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /**
     * Registers through the web API and throws if that fails, so the test always starts with an
     * existing account for its email.
     */
    private fun register(name: String, password: String) =
        runBlocking { AuthApiService().register(email, password, name).getOrThrow() }

    @Test fun registeringSignsInAndProfileShowsAccountUntilSignOut() {
        openProfile()
        assertShown(text(R.string.not_authorized))
        tap(text(R.string.login))
        press(text(R.string.register_tab))
        type(R.string.name, "Анна")
        type(R.string.email, email)
        type(R.string.password, "secret1")
        type(R.string.confirm_password, "secret1")
        // After registering, the user is expected to be signed in with the profile showing name,
        // email and sign-in method.
        press(text(R.string.register))

        assertShown(text(R.string.sign_out))
        assertShown("Анна")
        assertShown(email)
        // The sign-in method line joins the two strings with one space.
        assertShown("${text(R.string.sign_in_via)} ${text(R.string.login_by_email)}")
        tap(text(R.string.sign_out))
        // After signing out the profile asks the user to log in and no longer shows the address.
        assertShown(text(R.string.login_to_use_profile))
        assertGone(email)
    }

    @Test fun emailSignInShowsServerErrorsAndEachValidationMessage() {
        register("Борис", "secret1")
        openProfile()
        tap(text(R.string.login))

        press(text(R.string.register_tab))
        // Submitting the empty form must show the name error first; each following step fixes one
        // field and leaves the next invalid, so every validation message appears in turn.
        press(text(R.string.register))
        assertShown(text(R.string.enter_name_error))
        type(R.string.name, "Борис")
        type(R.string.email, "not-an-email")
        press(text(R.string.register))
        assertShown(text(R.string.enter_email))
        // Differs from the address registered at the start, so this form is not checked against
        // the existing account.
        type(R.string.email, "other$email")
        type(R.string.password, "12345")
        press(text(R.string.register))
        assertShown(text(R.string.password_min_length))
        type(R.string.password, "secret1")
        type(R.string.confirm_password, "secret2")
        press(text(R.string.register))
        assertShown(text(R.string.passwords_dont_match))

        press(text(R.string.login_tab))
        type(R.string.email, email)
        type(R.string.password, "wrong12")
        press(text(R.string.login))
        // The server's own Russian error text must be shown unchanged.
        assertShown("Неверный пароль")
        type(R.string.password, "secret1")
        press(text(R.string.login))
        assertShown(text(R.string.sign_out))
        assertShown("Борис")
    }

    @Test fun forgotPasswordShowsServerMessageAndIssuedTokenResetsPassword() {
        register("Вера", "secret1")
        openProfile()
        tap(text(R.string.login))
        press(text(R.string.forgot_password))
        assertShown(text(R.string.password_recovery))
        type(R.string.email, email)
        press(text(R.string.send_instructions))
        assertShown("Инструкции по восстановлению пароля отправлены на $email")

        // Takes the last line that StandIns logged for this address and uses its final
        // space-separated word as the reset token.
        val token = StandIns.log.last { it.startsWith("reset token for $email: ") }.substringAfterLast(' ')
        runBlocking {
            val auth = AuthManager(context)
            // After the reset, the old password must fail and the new one must sign in and return
            // the account's name.
            assertTrue(auth.resetPassword(token, "newpass1").isSuccess)
            assertTrue(auth.signInWithEmail(email, "secret1").isFailure)
            assertEquals("Вера", auth.signInWithEmail(email, "newpass1").getOrThrow().name)
        }
    }

    @Test fun googleButtonLaunchesGoogleSignInAndCancelShowsError() {
        openProfile()
        tap(text(R.string.login))
        press(text(R.string.login_by_google))

        // Pops the next activity started for a result on the context, which the Google button must
        // have launched.
        val started = shadowOf(context).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", started.intent.component?.className)
        // Returning RESULT_CANCELED with no data must make the dialog show the Google sign-in
        // error.
        shadowOf(context).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertShown(text(R.string.google_signin_error))
    }

    @Test fun settingsSwitchesPersistAndHideNutritionAndSplitLists() {
        openProfile()
        tap(text(R.string.settings))
        assertShown(text(R.string.separate_dishes_drinks_desc))
        // Flips the first two switches; the wait below expects KBJU hidden and dishes and drinks
        // separated, which are the opposites of the saved settings the test starts from.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitUntil(10_000) {
            runBlocking { SettingsManager(context).settingsFlow.first() }.let { !it.showKBJU && it.separateDishesAndDrinks }
        }

        rule.onNodeWithContentDescription(text(R.string.back)).performClick()
        tap(text(R.string.popular_recipes))
        // The popular list is now split, so the dishes header appears.
        assertShown(text(R.string.dishes))
        tap("Блины")
        assertShown(text(R.string.mark_as_cooked))
        // The screen's first frame uses default Settings until the saved ones are read.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text(R.string.kbju_title)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun englishTurnsScreensEnglishAfterRecreate() {
        // A copy of the configuration with the English locale, used only to read the strings the
        // screens should show in English.
        val english = context.createConfigurationContext(
            Configuration(context.resources.configuration).apply { setLocale(Locale("en")) }
        )
        openProfile()
        tap(text(R.string.settings))
        tap(text(R.string.english))

        // The main screen's texts must now appear in English.
        assertShown(english.getString(R.string.popular_recipes))
        assertShown(english.getString(R.string.sections))
        // The choice must also be saved as language code "en".
        assertEquals("en", runBlocking { SettingsManager(context).settingsFlow.first().languageCode })
    }
}
