package com.ellania.scraper

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ellania.data.local.AppPreferences
import com.ellania.stubs.StandInServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamResolverTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun standIn() {
        StandInServer.start()
        StandInServer.reset()
    }

    /** Runs [block] off the main thread while turning the main looper (the WebView fallback runs there). */
    private fun <T> onWorker(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(5)
        }
        return runBlocking { job.await() }
    }

    private fun token(value: String) = onWorker { AppPreferences.setRdAccessToken(context, value) }

    /** The preferences outlive the test in this JVM: later tests start without a token. */
    @After
    fun noToken() = token("")

    @Test
    fun filmFlowMergesDuplicatesAndResolveRanksAllSourcesBestFirst() {
        token("stand-in-token")
        val resolver = StreamResolver(context)
        val flowed = onWorker { resolver.resolveAsFlow(9001, "movie", title = "Iron Harbor", year = "2023").toList() }
        // The stand-in serves every link from one host, so one link per quality is left; 4K comes only from Real-Debrid.
        assertEquals(listOf("1080p", "4K", "720p"), flowed.map { it.quality }.sorted())
        assertEquals("Real-Debrid", flowed.single { it.quality == "4K" }.source)

        val result = onWorker { resolver.resolve(9001, "movie", title = "Iron Harbor", year = "2023") }
        assertEquals(
            listOf("Real-Debrid 4K", "Real-Debrid 1080p", "Gatekeeper (vixsrc) 1080p", "Gatekeeper (vixsrc) 720p", "BitLaunch 720p"),
            result.allStreams.map { "${it.source} ${it.quality}" },
        )
        assertEquals(result.allStreams.first(), result.bestStream)
        assertTrue(result.allStreams.all { "/media/movie-9001-" in it.url })
    }

    @Test
    fun episodeAsksEachSourceForItsSeasonAndEpisode() {
        token("stand-in-token")
        val links = onWorker { StreamResolver(context).resolveAsFlow(9101, "tv", 1, 2, "Glass Kingdom").toList() }
        assertTrue(links.isNotEmpty() && links.all { "/media/tv-9101-s1e2-" in it.url })
        val asked = StandInServer.requests
        assertTrue(asked.any { it.startsWith("GET /gatekeeper/streams/tv/9101?") && "season=1" in it && "episode=2" in it })
        assertTrue("GET /scraper/tv/9101/1/2" in asked)
        assertTrue(asked.any { it.startsWith("GET /torrentio/") && it.endsWith("/tt9100001/tv/S01E02") })
    }

    @Test
    fun withoutARealDebridTokenNeitherTorrentioNorRealDebridIsAsked() {
        token("")
        val links = onWorker { StreamResolver(context).resolveAsFlow(9001, "movie").toList() }
        assertTrue(links.isNotEmpty() && links.none { it.source == "Real-Debrid" })
        assertTrue(StandInServer.requests.none { "/torrentio/" in it || "/realdebrid/" in it || "external_ids" in it })
    }
}
