package com.ellania.data.local

import androidx.test.core.app.ApplicationProvider
import com.ellania.AggregatorApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val app = ApplicationProvider.getApplicationContext<AggregatorApplication>()
    private val db = AggregatorApplication.database

    private fun history(id: Int, at: Long, finished: Boolean = false, position: Long = 1_000L) =
        WatchHistory(id, "Title $id", "/p$id.jpg", "movie", null, null, position, 10_000L, finished, at)

    @Test
    fun watchHistoryKeepsLatestUnfinishedNewestFirstAtMostTen() = runBlocking {
        val dao = db.watchHistoryDao()
        for (i in 1..12) dao.saveProgress(history(i, at = i.toLong()))
        dao.saveProgress(history(3, at = 100L, position = 5_000L))
        dao.saveProgress(history(12, at = 200L, finished = true))

        val list = dao.getContinueWatching().first()
        assertEquals(10, list.size)
        assertEquals(listOf(3, 11, 10), list.take(3).map { it.imdbId })
        assertEquals(5_000L, dao.getHistoryById(3)!!.lastPosition)

        dao.clearHistory()
        assertTrue(dao.getContinueWatching().first().isEmpty())
        assertNull(dao.getHistoryById(3))
    }

    @Test
    fun streamAvailabilityRecordsAndListsTitlesWithoutStreams() = runBlocking {
        val dao = db.streamAvailabilityDao()
        assertNull(dao.getHasStream(7))
        assertEquals(0, dao.isChecked(7))
        dao.insert(StreamAvailability(7, hasStream = false))
        dao.insert(StreamAvailability(8, hasStream = true))
        assertEquals(0, dao.getHasStream(7))
        assertEquals(1, dao.isChecked(7))
        dao.insert(StreamAvailability(8, hasStream = false))
        assertEquals(setOf(7, 8), dao.getNoStreamIds().toSet())
    }

    @Test
    fun cachedRowsKeepATitleInEachOfItsRows() = runBlocking {
        val dao = db.cachedMovieDao()
        fun movie(id: Int, category: String) = CachedMovie(id, category, "T$id", null, null, null, 7.5, "2020-01-01", "movie")
        dao.insertMovies(listOf(movie(1, "trending"), movie(2, "trending"), movie(1, "popular")))
        assertEquals(listOf(1, 2), dao.getMoviesByCategory("trending").first().map { it.id }.sorted())
        assertEquals(listOf(1), dao.getMoviesByCategory("popular").first().map { it.id })

        dao.deleteIdsNotIn(listOf(1))
        assertEquals(listOf(1), dao.getMoviesByCategory("trending").first().map { it.id })
        dao.updateBatchCatalogStatus(listOf(1), AppDatabase.CATALOG_STATUS_DEAD)
        assertTrue(dao.getMoviesByCategory("popular").first().isEmpty())

        dao.insertMovies(listOf(movie(4, "popular")))
        dao.deleteByCategory("popular")
        assertTrue(dao.getMoviesByCategory("popular").first().isEmpty())
    }

    @Test
    fun preferencesStoreKeysQualityIdsAndRealDebridTokens() = runBlocking {
        AppPreferences.setCustomTmdbApiKey(app, "mine")
        assertEquals("mine", AppPreferences.getCurrentTmdbApiKey(app).first())
        AppPreferences.setCustomTmdbApiKey(app, "  ")
        assertEquals("YOUR_TMDB_API_KEY", AppPreferences.getCurrentTmdbApiKey(app).first())

        AppPreferences.setPreferredQuality(app, QualityPreference.FHD)
        assertEquals(QualityPreference.FHD, AppPreferences.getPreferredQuality(app).first())

        AppPreferences.setVerifiedIds(app, listOf(3, 7, 3))
        assertEquals(setOf(3, 7), AppPreferences.getVerifiedIds(app).first())

        AppPreferences.setRdAccessToken(app, " tok ")
        AppPreferences.setRdRefreshToken(app, "ref")
        assertEquals("tok", AppPreferences.getRdAccessToken(app).first())
        assertTrue(AppPreferences.isRdConnected(app).first())
        AppPreferences.clearRdTokens(app)
        assertFalse(AppPreferences.isRdConnected(app).first())
        assertNull(AppPreferences.getRdRefreshToken(app).first())
    }
}
