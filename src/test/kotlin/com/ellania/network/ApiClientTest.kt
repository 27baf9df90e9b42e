package com.ellania.network

import com.ellania.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    init {
        StandInServer.start()
    }

    @Test
    fun servicesReachTheServerThatTheSettingNames() = runBlocking {
        val found = ApiClient.tmdbService.searchMulti("key", "harbor", 1).results
        assertEquals(listOf("Iron Harbor" to "movie", "Cold Harbor Files" to "tv"), found.map { it.title to it.mediaType })
        assertEquals("2021-05-02", found[1].releaseDate)

        val crime = ApiClient.gatekeeperService.getMoviesByGenre("80", 1).results
        assertEquals(listOf(9004), crime.map { it.id })
        assertEquals("/9004-poster.png", crime[0].posterPath)
        assertTrue(StandInServer.requests.any { it.startsWith("GET /gatekeeper/movies/genre/80?page=1") })
    }
}
