/*
 * Checks ActionButton and resolveButtonLabel in one composition. The button must fire onClick when
 * focused and the centre D-pad key is pressed, and resolveButtonLabel must map each
 * StreamResolutionState to its text and colour. Labels are collected inside setContent, where
 * resolveButtonLabel runs during composition, and compared after the key press.
 */
package com.ellania.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import com.ellania.scraper.StreamLink
import com.ellania.ui.theme.CinemaColors
import com.ellania.viewmodel.StreamResolutionState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class ActionButtonTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun okClicksAndEachStreamStateHasItsLabel() {
        // With autoAdvance off, the main clock moves only when the test moves it, so the compared
        // labels are those from the first composition.
        rule.mainClock.autoAdvance = false
        val states = listOf(
            StreamResolutionState.Idle, StreamResolutionState.ContactingServer,
            StreamResolutionState.ExtractingSources, StreamResolutionState.BypassingProtection,
            StreamResolutionState.Resolved(StreamLink("http://x/a.mp4", "1080p", "Torrentio"), emptyList()),
            StreamResolutionState.Failed("none"),
        )
        // One slot per state, filled in the same order as states.
        val labels = arrayOfNulls<Pair<String, Color>>(states.size)
        var clicks = 0
        rule.setContent {
            states.forEachIndexed { i, state -> labels[i] = resolveButtonLabel(state) }
            ActionButton(text = "Retry", onClick = { clicks++ })
        }
        // DirectionCenter is the remote's select key; a focused ActionButton must treat it as a
        // click, so clicks becomes 1.
        rule.onNodeWithText("Retry").requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        assertEquals(1, clicks)
        assertEquals(listOf(
            "▶  Play" to CinemaColors.accentRed,
            "Contacting Server." to CinemaColors.accentBlue,
            "Extracting Sources." to CinemaColors.accentBlue,
            "Bypassing Protection." to CinemaColors.accentBlue,
            "▶  1080p · Torrentio" to CinemaColors.successGreen,
            "⚠ No Streams Found" to CinemaColors.errorRed,
        ), labels.toList())
    }
}
