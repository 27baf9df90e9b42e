package com.ellania.repository

import android.os.Looper
import com.ellania.AggregatorApplication
import com.ellania.data.local.AppPreferences
import com.ellania.data.local.CachedMovie
import com.ellania.model.Movie
import com.ellania.stubs.StandInServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TmdbRepositoryTest {
    init { StandInServer.start() }

    private val repository = TmdbRepository()
    private val db = AggregatorApplication.database
    private val cache = db.cachedMovieDao()

    private fun cached(id: Int, category: String) = CachedMovie(id, category, "T$id", null, null, null, 7.0, "2020-01-01", "movie")

    @Before @After
    fun emptyTables() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    @Test
    fun homeRowShowsTheCachedRowThenTheNetworksStoredRowThroughTheVerifiedGate() = runBlocking {
        repository.syncVerifiedIds()
        cache.insertMovies(listOf(cached(9005, "trending"), cached(9008, "trending")))

        val (fromCache, fromNetwork) = repository.getTrendingMoviesFlow().take(2).toList()
        assertEquals(listOf(9005), fromCache.map { it.id })
        assertEquals(listOf(9001, 9002, 9004, 9006, 9003, 9005, 9007), fromNetwork.map { it.id })
        val stored = cache.getMoviesByCategory("trending").first().map { it.id }
        assertEquals(20, stored.size) // the page, with 13 films off the verified list that the row leaves out
        assertEquals(fromNetwork.map { it.id }, stored.filter(TmdbRepository::isVerified))
    }

    @Test
    fun networkRowKeepsTheDiscoveredTitlesThatHaveStreams() = runBlocking {
        val row = repository.getNetflixOriginalsFlow().first()
        assertEquals(listOf(9101, 9105), row.map { it.id }) // Night Desk (9106) has none
        assertTrue(StandInServer.requests.any { it.startsWith("GET /tmdb/3/discover/tv") && "with_networks=213" in it })
        assertTrue(StandInServer.requests.any { it.startsWith("POST /gatekeeper/streams/check") })
    }

    @Test
    fun searchUsesTheGatekeeperAndFallsBackToTmdbMultiSearch() = runBlocking {
        val found = repository.searchMovies("harbor").getOrThrow()
        assertEquals(listOf(9001, 9102), found.map { it.id })
        assertTrue(found.all { it.isVerified })

        assertEquals(emptyList<Movie>(), repository.searchMovies("").getOrThrow())
        assertTrue(StandInServer.requests.last().startsWith("GET /tmdb/3/search/multi"))
    }

    @Test
    fun itemsByGenreArePagedAndCarryTheirMediaType() = runBlocking {
        val crimeTv = repository.getItemsByGenre("tv", "80", 1).getOrThrow()
        assertEquals(listOf(9101, 9102), crimeTv.map { it.id })
        assertTrue(crimeTv.all { it.mediaType == "tv" && it.isPlayable == true && it.isVerified })
        assertEquals(emptyList<Movie>(), repository.getItemsByGenre("tv", "80", 2).getOrThrow())
        assertEquals(listOf(9003, 9007), repository.getMoviesByGenre("10749", 1).getOrThrow().map { it.id })
    }

    @Test
    fun detailsOfAFilmAndASeries() = runBlocking {
        assertEquals("Iron Harbor", repository.getMovieDetails(9001)!!.get("title").asString)
        assertEquals(listOf("ironharbor01"), repository.getMovieTrailers(9001).map { it.key })
        assertEquals(2, repository.getTvDetails(9101)!!.getAsJsonArray("seasons").size())
        val season = repository.getTvSeasonDetails(9101, 2)!!.getAsJsonArray("episodes")
        assertEquals("Reforged", season[0].asJsonObject.get("name").asString)
        assertNull(repository.getTvSeasonDetails(9101, 9))
        assertEquals("Hana Voss", repository.getTvCredits(9101)!!.getAsJsonArray("cast")[0].asJsonObject.get("name").asString)
        assertEquals(listOf("glasskingdom01"), repository.getTvTrailers(9101).map { it.key })
    }

    @Test
    fun verifiedIdsSeedFromDiskThenSyncStoresThemAndPrunesTheCache() = runBlocking {
        val app = AggregatorApplication.appContext
        AppPreferences.setVerifiedIds(app, listOf(9001, 42))
        repository.seedVerifiedIdsFromDisk()
        assertTrue(TmdbRepository.isVerified(42))
        assertFalse(TmdbRepository.isVerified(9002))

        cache.insertMovies(listOf(cached(9002, "popular"), cached(9008, "popular")))
        repository.syncVerifiedIds()
        assertTrue(TmdbRepository.isVerified(9002))
        assertFalse(TmdbRepository.isVerified(42) || TmdbRepository.isVerified(9008))
        assertEquals(TmdbRepository.verifiedSnapshot(), AppPreferences.getVerifiedIds(app).first())
        assertEquals(listOf(9002), cache.getMoviesByCategory("popular").first().map { it.id })
    }

    @Test
    fun streamLinksComeThroughTheFlowAndScreeningStoresWhetherThereAreAny() = runBlocking {
        val film = Movie(9002, "The Quiet Comet", releaseDate = "2023-10-20", mediaType = "movie")
        val links = repository.getStreamLinkFlow(film).toList()
        assertTrue(links.any { it.source.startsWith("Gatekeeper") && "/media/movie-9002-" in it.url })

        // The resolver's WebView fallback runs on the main looper: it is driven here while screening waits.
        suspend fun screen(movie: Movie): Boolean {
            val screened = async(Dispatchers.IO) { repository.screenMovieStream(movie) }
            while (!screened.isCompleted) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); delay(10) }
            return screened.await()
        }
        assertTrue(screen(film))
        assertFalse(screen(Movie(9008, "Orbital Drift", releaseDate = "2025-02-07", mediaType = "movie")))
        assertEquals(1, db.streamAvailabilityDao().getHasStream(9002))
        assertEquals(0, db.streamAvailabilityDao().getHasStream(9008))
    }
}
