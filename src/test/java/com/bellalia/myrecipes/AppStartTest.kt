package com.bellalia.myrecipes

import com.bellalia.myrecipes.data.SettingsManager
import kotlinx.coroutines.runBlocking
import org.junit.Test

class AppStartTest : AppTest() {
    /** Job 1: the main screen in the saved language, Russian by default, English once "en" is saved. */
    @Test fun startsInTheSavedLanguage() {
        assertShown("Мои рецепты")
        assertShown(text(R.string.search_placeholder))
        runBlocking { SettingsManager(context).updateLanguageCode("en") }
        rule.activityRule.scenario.recreate()
        assertShown("MyRecipes")
        assertShown("Search recipes")
    }
}
