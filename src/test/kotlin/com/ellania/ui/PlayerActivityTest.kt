/*
 * Drives PlayerActivity under Robolectric against the server whose base address
 * StandInServer.start() returns. It checks stream choice by quality tier, failover to the next
 * URL, the stream, track and episode controls, and how progress is saved on leaving. Each test
 * builds its Intent through launch, which records every ActivityScenario so closeActivities can
 * close them all and then clear watch history. Playback and network work finish asynchronously, so
 * tests poll with waitUntil before asserting on player, streamUrls, currentStreamIndex or the
 * Compose tree.
 */
package com.ellania.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellania.AggregatorApplication
import com.ellania.stubs.StandInServer
import com.ellania.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * An empty rule sets no content of its own; it finds the Compose tree of whichever
     * PlayerActivity the test launched, so onNodeWithText reaches the player's controls.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Base address from StandInServer.start(); tests build media URLs from it and check the
     * Referer header against it.
     */
    private lateinit var server: String
    /**
     * Every scenario launched, in order; closeActivities closes each, and a test that closes one
     * early removes it from here first.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    /**
     * Runs before each test, so server is set before any URL is built from it.
     */
    @Before fun startStandIn() { server = StandInServer.start() }

    /** Closing saves progress; the database outlives the test, so its watch history is cleared after the saves. */
    @After fun closeActivities() {
        scenarios.forEach { it.close() }
        runBlocking { AggregatorApplication.database.watchHistoryDao().clearHistory() }
    }

    /**
     * Picks the putExtra overload from the value's runtime type: Int, Long and String go in as
     * they are, and anything else is cast to a List whose items become a String array, as
     * VIDEO_URLS and STREAM_NAMES need. Any other type fails that cast. The scenario is recorded
     * for closing, and onActivity runs its block before it returns, so the lateinit activity is
     * set by the time it is returned.
     */
    private fun launch(vararg extras: Pair<String, Any>): PlayerActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), PlayerActivity::class.java)
        for ((key, value) in extras) when (value) {
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            else -> intent.putExtra(key, (value as List<*>).map { it.toString() }.toTypedArray())
        }
        lateinit var activity: PlayerActivity
        scenarios += ActivityScenario.launch<PlayerActivity>(intent).onActivity { activity = it }
        return activity
    }

    /** Runs the main looper (and the clock) until [done], for at most 30 s of real time. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The deadline is wall-clock time, while each pass moves Robolectric's main looper 50
            // ms of virtual time and then sleeps 10 ms so background loading and the server can
            // progress. done is checked first, so a condition that already holds returns without
            // idling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * URI of the media item the player has loaded, or null while there is no player or no item
     * yet.
     */
    private val PlayerActivity.playingUrl get() = player?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun filmPlaysPreferredTierFirstAndKeepsTheOthersForFailover() {
        // PREFERRED_QUALITY HD must pick the 720p stream to play while the 1080p one stays second
        // in streamUrls for failover. The activity resolves the streams itself and stores their
        // request headers as JSON in its own intent.
        val activity = launch("TITLE" to "Iron Harbor", "TMDB_ID" to 9001, "MEDIA_TYPE" to "movie", "PREFERRED_QUALITY" to "HD")
        waitUntil { activity.player != null && activity.streamUrls.size == 2 }
        assertTrue(activity.playingUrl!!.endsWith("-720p.mp4"))
        assertTrue(activity.streamUrls[1].endsWith("-1080p.mp4"))
        val headers = JSONObject(activity.intent.getStringExtra("STREAM_HEADERS")!!)
        assertTrue(headers.getString("Referer").startsWith(server))

        // Without a preference, the first entry of streamUrls is the one that plays.
        val unpreferred = launch("TITLE" to "Iron Harbor", "TMDB_ID" to 9001, "MEDIA_TYPE" to "movie")
        waitUntil { unpreferred.player != null }
        assertEquals(unpreferred.streamUrls[0], unpreferred.playingUrl)
    }

    @Test
    fun failingLinkMovesToTheNextThenShowsRetryAndExit() {
        val good = "$server/media/movie-9003-gatekeeper-1080p.mp4"
        // The first URL is not served, so the player must fail over to index 1 and play the good
        // file.
        val activity = launch("TMDB_ID" to 9003, "VIDEO_URLS" to listOf("$server/missing.mp4", good))
        waitUntil { activity.currentStreamIndex == 1 }
        assertEquals(good, activity.playingUrl)

        // With both URLs failing, errorState is set and the error UI offers Retry and Exit; Exit
        // must finish the activity.
        val broken = launch("TMDB_ID" to 9003, "VIDEO_URLS" to listOf("$server/missing.mp4", "$server/gone.mp4"))
        waitUntil { broken.errorState.value != null }
        compose.onNodeWithText("Retry").assertExists()
        compose.onNodeWithText("Exit").performClick()
        assertTrue(broken.isFinishing)
    }

    @Test
    fun missingPreferredTierFallsBackToTheBestAfterFiveSeconds() {
        // Timed in wall-clock milliseconds from before launch. UHD is absent for this title, so
        // playback is expected no sooner than 5_000 ms later and on the 1080p stream, the best one
        // there is.
        val started = System.currentTimeMillis()
        val activity = launch("TITLE" to "Iron Harbor", "TMDB_ID" to 9001, "MEDIA_TYPE" to "movie", "PREFERRED_QUALITY" to "UHD")
        waitUntil { activity.player != null }
        assertTrue(System.currentTimeMillis() - started >= 5_000)
        assertTrue(activity.playingUrl!!.endsWith("-1080p.mp4"))
    }

    @Test
    fun streamSelectorSwitchesToTheChosenStream() {
        val urls = listOf("$server/media/a-1080p.mp4", "$server/media/b-720p.mp4")
        // STREAM_NAMES labels the Quality menu in the same order as VIDEO_URLS, so picking the
        // second name must move playback to index 1 and its URL.
        val activity = launch("TMDB_ID" to 9003, "VIDEO_URLS" to urls, "STREAM_NAMES" to listOf("Alpha 1080p", "Beta 720p"))
        waitUntil { activity.player != null }
        // The controls must be showing for the Quality button to be in the Compose tree.
        activity.showControlsAndHideLater()
        compose.onNodeWithText("Quality").performClick()
        compose.onNodeWithText("Beta 720p").performClick()
        assertEquals(1, activity.currentStreamIndex)
        assertEquals(urls[1], activity.playingUrl)
    }

    @Test
    fun trackChoicesOutliveAStreamSwitch() {
        val activity = launch("TMDB_ID" to 9003, "VIDEO_URLS" to listOf("$server/media/a-1080p.mp4", "$server/media/b-720p.mp4"))
        waitUntil { activity.player != null }
        // The action is invoked directly to prefer German audio. After switchStream(1) loads the
        // other URL, that preference must still be in the player's trackSelectionParameters.
        SetAudioLanguageAction(activity.player!!, "de", mutableStateOf(true))()
        activity.switchStream(1)
        assertEquals(listOf("de"), activity.player!!.trackSelectionParameters.preferredAudioLanguages)
    }

    /** The clip has English and German audio and French subtitles; the dialog lists them and sets what plays. */
    @Test
    fun audioSubtitleDialogSetsTrackPreferencesAndTurnsSubtitlesOff() {
        val activity = launch("TMDB_ID" to 9003, "VIDEO_URLS" to listOf("$server/media/movie-9003.mp4"))
        // Waits until a text track group exists, which needs the clip's tracks to have loaded, so
        // the dialog has languages to list.
        waitUntil { activity.player?.currentTracks?.groups.orEmpty().any { it.type == C.TRACK_TYPE_TEXT } }
        val player = activity.player!!
        // Subtitles count as on when some text track group is selected.
        fun subtitlesOn() = player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
        fun open() {
            activity.showControlsAndHideLater()
            compose.onNodeWithText("Audio & Subtitles").performClick()
        }
        open()
        compose.onNodeWithText("en").assertExists()
        compose.onNodeWithText("de").performClick()
        assertEquals(listOf("de"), player.trackSelectionParameters.preferredAudioLanguages)
        compose.onNodeWithText("Off").assertDoesNotExist()
        assertFalse(subtitlesOn())
        open()
        compose.onNodeWithText("fr").performClick()
        waitUntil { subtitlesOn() }
        open()
        compose.onNodeWithText("Off").performClick()
        waitUntil { !subtitlesOn() }
        // Off holds even for a default or forced subtitle track, and a language picked later turns them on again.
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        open()
        compose.onNodeWithText("fr").performClick()
        waitUntil { subtitlesOn() }
    }

    @Test
    fun seriesListsEpisodesAndMovesBetweenThem() {
        // From season 1 episode 3, playNextEpisode must reach season 2 episode 1, so here episode
        // 3 ends its season. playing checks both the activity's counters and the "-sNeM-" part of
        // the loaded URL, so the state and the stream must move together.
        val activity = launch("TITLE" to "Glass Kingdom", "TMDB_ID" to 9101, "MEDIA_TYPE" to "tv", "SEASON" to 1, "EPISODE" to 3)
        fun playing(season: Int, episode: Int) = activity.seasonNum == season && activity.episodeNum == episode &&
            activity.playingUrl.orEmpty().contains("-s${season}e$episode-")
        waitUntil { playing(1, 3) }

        activity.playNextEpisode()
        waitUntil { playing(2, 1) }
        activity.playPreviousEpisode()
        waitUntil { playing(1, 3) }
        // The activity rewrites its intent as it moves, so the intent must carry the current
        // season and one header string per stream URL.
        assertEquals(1, activity.intent.getIntExtra("SEASON", 0))
        assertEquals(activity.streamUrls.size, activity.intent.getStringArrayExtra("STREAM_HEADERS_LIST")!!.size)

        activity.showControlsAndHideLater()
        compose.onNodeWithText("Episodes").performClick()
        // The episode list loads after the click, so Compose is polled for up to 10 s; runCatching
        // turns a failing assertExists into false.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("E2 · The Furnace").assertExists() }.isSuccess }
        compose.onNodeWithText("E1 · First Light").assertExists()
        compose.onNodeWithText("E2 · The Furnace").performClick()
        waitUntil { playing(1, 2) }
    }

    @Test
    fun leftPlayerHasSavedItsPlaceWhenPausedAndPausesWhenStopped() {
        val activity = launch("TMDB_ID" to 9003, "VIDEO_URLS" to listOf("$server/media/movie-9003.mp4"))
        // Playback must pass one second so the saved position can be checked against that mark.
        waitUntil { (activity.player?.currentPosition ?: 0) >= 1_000 }
        // Moving back to STARTED pauses the activity; the test expects the pause alone to write a
        // position of at least 1_000 ms to history, before any stop.
        scenarios.last().moveToState(Lifecycle.State.STARTED)
        val dao = AggregatorApplication.database.watchHistoryDao()
        waitUntil { (runBlocking { dao.getHistoryById(9003) }?.lastPosition ?: 0) >= 1_000 }
        // CREATED means stopped; the player must then no longer play when ready.
        scenarios.last().moveToState(Lifecycle.State.CREATED)
        assertFalse(activity.player!!.playWhenReady)
    }

    /** A film left a few seconds in is not finished: Continue Watching, already on show, gets it. */
    @Test
    fun leavingAFilmAFewSecondsInPutsItOnContinueWatching() {
        // Created before launch, so the card can only reach it through a later change to
        // continueWatching.
        val home = MainViewModel()
        // START_POSITION is 500 ms; waiting until 3_000 ms means a few seconds were actually
        // played.
        val activity = launch("TITLE" to "Laughing Matter", "TMDB_ID" to 9003, "MEDIA_TYPE" to "movie", "START_POSITION" to 500L,
            "VIDEO_URLS" to listOf("$server/media/movie-9003.mp4"))
        waitUntil { (activity.player?.currentPosition ?: 0) >= 3_000 }
        // removeAt(0) takes the test's only scenario out of the list, so closeActivities does not
        // close it a second time.
        scenarios.removeAt(0).close()
        waitUntil { home.continueWatching.value.any { it.id == 9003 } }
        val card = home.continueWatching.value.single { it.id == 9003 }
        assertEquals("Laughing Matter", card.title)
        // progress must be set and stay below 0.95f for a film left this early.
        assertTrue(card.lastPosition >= 3_000 && card.progress!! < 0.95f)
    }
}
