/*
 * Checks DetailsViewModel against StandInServer in three steps. First come a film's metadata,
 * cast, trailers, resume point and stream resolution. Then the same instance is reused for a
 * series, with its seasons and one episode's links, and last a film with no server links must end
 * Failed. A collector on Dispatchers.Unconfined records every streamState value into a thread-safe
 * list, so the order of passing states can be asserted, while awaitMain runs the main looper until
 * the final state arrives.
 */
package com.ellania.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.ellania.AggregatorApplication
import com.ellania.data.local.WatchHistory
import com.ellania.model.Movie
import com.ellania.stubs.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DetailsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<AggregatorApplication>()

    init { StandInServer.start() }

    @Test
    fun filmDetailsAndStreamsThenSeriesSeasonsAndEpisodeStreams() {
        runBlocking {
            // A saved position of 4200 ms for the same id, which resumeState must return.
            AggregatorApplication.database.watchHistoryDao()
                .saveProgress(WatchHistory(9001, "Iron Harbor", null, "movie", null, null, 4_200L, 6_000L, false, 1L))
        }
        val vm = DetailsViewModel(app)
        val states = CopyOnWriteArrayList<StreamResolutionState>()
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch { vm.streamState.collect { states += it } }

        vm.loadDetails(Movie(9001, "Iron Harbor", mediaType = "movie"))
        assertTrue(awaitMain { vm.streamState.value is StreamResolutionState.Resolved && vm.resumeState.value != null })
        assertEquals("Iron Harbor", vm.enrichedMetadata.value!!.get("title").asString)
        assertEquals("Mara Quill", vm.castList.value.first().get("name").asString)
        assertEquals(listOf("ironharbor01"), vm.trailers.value.map { it.key })
        assertEquals(4_200L, (vm.resumeState.value as WatchHistory).lastPosition)
        // distinct keeps first occurrences, so this checks the order in which the first three
        // different states appeared, whatever repeats or later states follow.
        assertEquals(
            listOf(StreamResolutionState.Idle, StreamResolutionState.ContactingServer, StreamResolutionState.ExtractingSources),
            states.distinct().take(3)
        )
        val resolved = vm.streamState.value as StreamResolutionState.Resolved
        assertEquals("1080p", resolved.stream.quality)
        assertEquals(vm.liveStreams.value, resolved.allStreams)

        // The same view model reused for a series starts clean, then finds its seasons and an episode's links.
        vm.loadDetails(Movie(9101, "Glass Kingdom", mediaType = "tv"))
        // Checked before the looper runs, so loadDetails must clear the previous film's streams
        // and state at once.
        assertTrue(vm.liveStreams.value.isEmpty() && vm.streamState.value == StreamResolutionState.Idle)
        assertTrue(awaitMain { vm.seasonEpisodesMap.value.size == 2 && vm.castList.value.isNotEmpty() })
        assertEquals(listOf(1 to 3, 2 to 2), vm.seasonInfoList.value.map { it.number to it.episodeCount })
        // Index 1 of season 1's list is episode 2.
        assertEquals("The Furnace", vm.seasonEpisodesMap.value[1]!![1].get("name").asString)
        assertEquals("Hana Voss", vm.castList.value.first().get("name").asString)
        vm.loadEpisodeStreams(1, 2)
        assertTrue(awaitMain { vm.streamState.value is StreamResolutionState.Resolved })
        // The server names episode media tv-{id}-s{season}e{episode}-{service}-{quality}.mp4, so
        // s1e2 shows that every link belongs to the requested episode.
        assertTrue(vm.liveStreams.value.all { it.url.contains("tv-9101-s1e2-") })
        recorder.cancel()
    }

    @Test
    fun aFilmWithoutServerLinksGoesThroughTheFallbackToFailed() {
        val vm = DetailsViewModel(app)
        val states = CopyOnWriteArrayList<StreamResolutionState>()
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch { vm.streamState.collect { states += it } }
        vm.loadDetails(Movie(9008, "Orbital Drift", mediaType = "movie"))
        // awaitMain(90) tries 1800 times, idling the looper 250 ms each time, before giving up.
        assertTrue(awaitMain(90) { vm.streamState.value is StreamResolutionState.Failed })
        assertTrue(StreamResolutionState.BypassingProtection in states)
        recorder.cancel()
    }
}
