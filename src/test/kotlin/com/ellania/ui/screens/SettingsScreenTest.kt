/*
 * Drives the settings screen through the Compose rule under Robolectric and checks each choice
 * where it is stored. The custom TMDb key and preferred quality are read back through
 * AppPreferences flows. The Real-Debrid connection goes through SettingsViewModel and
 * StandInServer's device flow, and watch history through the Room dao. Preferences persist across
 * the tests in the JVM, so a changed quality is set back before the test goes on.
 */
package com.ellania.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.ellania.AggregatorApplication
import com.ellania.data.local.AppPreferences
import com.ellania.data.local.QualityPreference
import com.ellania.data.local.WatchHistory
import com.ellania.stubs.StandInServer
import com.ellania.viewmodel.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL

/**
 * A tall window, so that rows further down, such as the cache button, are laid out and clickable
 * without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp")
class SettingsScreenTest {
    init { StandInServer.start() }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /** At the default width: wider windows keep a dialog's text field from ever going idle under Robolectric. */
    @Test
    @Config(qualifiers = "h3000dp")
    fun customTmdbKeySavedThenCleared() {
        val context = AggregatorApplication.appContext
        rule.setContent { SettingsScreen() }
        rule.onNodeWithText("Custom TMDb API Key").performClick()
        // onNode fails unless exactly one node matches, so the dialog must offer a single text
        // field.
        rule.onNode(hasSetTextAction()).performTextReplacement("my-own-key")
        rule.onNodeWithText("Save").performClick()
        rule.waitFor { rule.shows("Custom key configured") }
        assertEquals("my-own-key", runBlocking { AppPreferences.getCustomTmdbApiKey(context).first() })

        rule.onNodeWithText("Custom TMDb API Key").performClick()
        rule.onNode(hasText("my-own-key")).assertExists()
        rule.onNodeWithText("Clear").performClick()
        rule.waitFor { rule.shows("Using default key") }
        // Clearing leaves an empty string in the store, not null.
        assertEquals("", runBlocking { AppPreferences.getCustomTmdbApiKey(context).first() })
    }

    @Test
    fun versionQualityRealDebridAndClearHistory() {
        val context = AggregatorApplication.appContext
        val history = AggregatorApplication.database.watchHistoryDao()
        // A history row, so that clearing the cache has something to remove.
        runBlocking { history.saveProgress(WatchHistory(9003, "Laughing Matter", null, "movie", null, null, 300L, 1_200L, false, 2L)) }
        rule.setContent { SettingsScreen() }
        rule.onNodeWithText("1.0").assertExists()

        rule.onNodeWithText("Default video quality").performClick()
        rule.onNodeWithText("4K").performClick()
        rule.waitFor { rule.shows("4K") && runBlocking { AppPreferences.getPreferredQuality(context).first() } == QualityPreference.UHD }
        runBlocking { AppPreferences.setPreferredQuality(context, QualityPreference.ASK) } // the store outlives the test

        val vm = ViewModelProvider(rule.activity)[SettingsViewModel::class.java]
        rule.onNodeWithText("Real-Debrid — Not connected").performClick()
        // Waits until the user code held by the view model appears on screen; the server makes
        // that code from the first eight hex digits of a fresh hash, upper-cased.
        rule.waitFor { vm.rdUserCode.value?.let { rule.shows(it) } == true }
        // Fetching the verification page grants every pending device code on the server, so the
        // app's next credentials poll succeeds.
        URL(StandInServer.verificationUrl).readText()
        rule.waitFor { rule.shows("Real-Debrid ✓ Connected") }
        rule.onNodeWithText("Real-Debrid ✓ Connected").performClick()
        rule.waitFor { rule.shows("Real-Debrid — Not connected") }

        rule.onNodeWithText("Clear playback cache").performClick()
        rule.waitFor { runBlocking { history.getContinueWatching().first() }.isEmpty() }
    }
}
