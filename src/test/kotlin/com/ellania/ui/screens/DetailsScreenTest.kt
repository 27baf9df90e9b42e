/*
 * Drives DetailsScreen on a wide, tall screen against the server from StandInServer.start(). It
 * covers film and series details, the AUTO and ASK quality preferences, the resume point and the
 * cast row. DetailsViewModel is read through the activity's ViewModelProvider to wait on
 * streamState and read liveStreams. Pressing play or a stream must start PlayerActivity;
 * startedPlayer takes that start from Robolectric's record so its extras can be checked.
 */
package com.ellania.ui.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import com.ellania.AggregatorApplication
import com.google.gson.JsonObject
import com.ellania.data.local.AppPreferences
import com.ellania.data.local.QualityPreference
import com.ellania.data.local.WatchHistory
import com.ellania.stubs.StandInServer
import com.ellania.ui.PlayerActivity
import com.ellania.viewmodel.DetailsViewModel
import com.ellania.viewmodel.StreamResolutionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp")
class DetailsScreenTest {
    /**
     * Started in init, ahead of the rule and any screen, so the app's services see the server
     * address.
     */
    init { StandInServer.start() }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val app get() = AggregatorApplication.appContext
    /**
     * A getter, so each use asks the provider again for the activity's DetailsViewModel.
     */
    private val vm get() = ViewModelProvider(rule.activity)[DetailsViewModel::class.java]

    private fun show(tmdbId: Int, mediaType: String) = rule.setContent { DetailsScreen(tmdbId, mediaType, rememberNavController()) }

    /**
     * nextStartedActivity hands back the next recorded start and consumes it, so each call checks
     * one start, which must be for PlayerActivity.
     */
    private fun startedPlayer(): Intent = shadowOf(rule.activity.application).nextStartedActivity.also {
        assertEquals(PlayerActivity::class.java.name, it.component?.className)
    }

    /**
     * Clicks only once streamState is Resolved; the play button is matched by the ▶ in its label,
     * since the text after it changes with the stream.
     */
    private fun clickPlayOnceResolved() {
        rule.waitFor { vm.streamState.value is StreamResolutionState.Resolved }
        rule.onNode(hasText("▶", substring = true)).performClick()
    }

    @Test
    fun watchedFilmShowsDetailsAndPlaysTheChosenStreamFromItsResumePosition() {
        // 4_200_000 ms of 6_000_000 is stored, so the screen must offer Resume 70 min (4_200_000 /
        // 60_000 = 70) and then pass 4_200_000 as START_POSITION.
        runBlocking {
            AggregatorApplication.database.watchHistoryDao()
                .saveProgress(WatchHistory(9001, "Iron Harbor", null, "movie", null, null, 4_200_000L, 6_000_000L, false, 1L))
        }
        show(9001, "movie")
        rule.waitFor { rule.shows("Iron Harbor") && rule.shows("Mara Quill") && rule.shows("Resume 70 min") }
        rule.onNodeWithText("A dock worker uncovers a smuggling ring and has one night to stop it.").assertExists()
        rule.onNodeWithText("Action · Thriller · Adventure").assertExists()

        clickPlayOnceResolved()
        rule.waitFor { rule.shows("720p") }
        // Choosing 720p must put that stream first in VIDEO_URLS while still passing every live
        // stream, in any order.
        rule.onAllNodesWithText("720p").onFirst().performClick()
        val intent = startedPlayer()
        val streams = vm.liveStreams.value
        val urls = intent.getStringArrayExtra("VIDEO_URLS")!!.toList()
        assertEquals(streams.first { it.quality == "720p" }.url, urls[0])
        assertEquals(streams.map { it.url }.toSet(), urls.toSet())
        assertEquals("Iron Harbor", intent.getStringExtra("TITLE"))
        assertEquals(9001, intent.getIntExtra("TMDB_ID", 0))
        assertEquals("movie", intent.getStringExtra("MEDIA_TYPE"))
        assertEquals(4_200_000L, intent.getLongExtra("START_POSITION", 0L))
    }

    @Test
    fun backFromThePlayerTheResumePointIsReadAgain() {
        val dao = AggregatorApplication.database.watchHistoryDao()
        // Each call stores a new position for 9003; the test expects the screen to show the latest
        // one, 1 min for 60_000 and 10 min for 600_000.
        fun watched(position: Long) = runBlocking { dao.saveProgress(WatchHistory(9003, "Laughing Matter", null, "movie", null, null, position, 6_000_000L, false, 1L)) }
        watched(60_000L)
        show(9003, "movie")
        rule.waitFor { rule.shows("Resume 1 min") }
        watched(600_000L) // as the player saves it when it closes
        // CREATED then RESUMED is a stop and restart, as on coming back from the player; the
        // screen must read history again then.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.waitFor { rule.shows("Resume 10 min") }
    }

    @Test
    fun autoPreferenceStartsThePlayerAtOnceToResolveTheStreamsItself() {
        // Under AUTO, play starts the player at once with an empty VIDEO_URLS and no
        // PREFERRED_QUALITY.
        runBlocking { AppPreferences.setPreferredQuality(app, QualityPreference.AUTO) }
        show(9002, "movie")
        rule.waitFor { rule.shows("The Quiet Comet") && rule.onAllNodes(hasText("▶", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("▶", substring = true)).performClick()
        val intent = startedPlayer()
        assertEquals(0, intent.getStringArrayExtra("VIDEO_URLS")!!.size)
        assertNull(intent.getStringExtra("PREFERRED_QUALITY"))
        runBlocking { AppPreferences.setPreferredQuality(app, QualityPreference.ASK) } // the store outlives the test
    }

    @Test
    fun seriesSeasonListsItsEpisodesAndAnEpisodePlaysItsStreams() {
        show(9101, "tv")
        // Season 1's episodes must show before any season is clicked.
        rule.waitFor { rule.shows("Season 1") && rule.shows("Season 2") && rule.shows("E2  The Furnace") }
        rule.onNodeWithText("Season 2").performClick()
        rule.waitFor { rule.shows("E1  Reforged") }
        rule.onNodeWithText("E1  Reforged").performClick()
        rule.waitFor { vm.streamState.value is StreamResolutionState.Resolved && rule.shows("1080p") }
        rule.onAllNodesWithText("1080p").onFirst().performClick()
        val intent = startedPlayer()
        // SEASON and EPISODE come from the picked episode, and every URL must be for s2e1.
        assertEquals(2, intent.getIntExtra("SEASON", 0))
        assertEquals(1, intent.getIntExtra("EPISODE", 0))
        assertTrue(intent.getStringArrayExtra("VIDEO_URLS")!!.all { it.contains("tv-9101-s2e1-") })
    }

    @Test
    fun askPreferenceAsksForATierAndDismissingPlaysNothing() {
        // Under ASK, play opens a tier dialog; Cancel must start nothing, so no start is recorded.
        runBlocking { AppPreferences.setPreferredQuality(app, QualityPreference.ASK) }
        show(9002, "movie")
        clickPlayOnceResolved()
        rule.waitFor { rule.shows("Choose quality") && rule.shows("4K") && rule.shows("1080p") }
        rule.onNodeWithText("Cancel").performClick()
        rule.waitFor { !rule.shows("Choose quality") }
        assertNull(shadowOf(rule.activity.application).nextStartedActivity)

        rule.onNode(hasText("▶", substring = true)).performClick()
        rule.waitFor { rule.shows("1080p") }
        // Choosing 1080p must send PREFERRED_QUALITY FHD, and the first URL must belong to a 1080p
        // stream.
        rule.onNodeWithText("1080p").performClick()
        val intent = startedPlayer()
        assertEquals("FHD", intent.getStringExtra("PREFERRED_QUALITY"))
        val first = vm.liveStreams.value.first { it.url == intent.getStringArrayExtra("VIDEO_URLS")!![0] }
        assertEquals("1080p", first.quality)
    }

    /** TMDB can list one person twice: each entry gets its card, and the row does not fail on a repeated key. */
    @Test
    fun castRowShowsEqualEntriesEach() {
        val person = JsonObject().apply { addProperty("name", "Mara Quill"); addProperty("character", "Dock worker") }
        // deepCopy gives an equal but separate object, so both entries share the same content.
        rule.setContent { CastRow(listOf(person, person.deepCopy())) }
        assertEquals(2, rule.onAllNodesWithText("Mara Quill").fetchSemanticsNodes().size)
    }
}
