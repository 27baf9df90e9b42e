/*
 * Builds MainViewModel against StandInServer with two history rows, one part-watched and one with
 * its flag argument set. It then checks the movie and TV home rows, the heroes and the
 * focus-driven backdrop once awaitMain has run the main looper long enough.
 */
package com.ellania.viewmodel

import com.ellania.AggregatorApplication
import com.ellania.data.local.WatchHistory
import com.ellania.model.Movie
import com.ellania.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    init { StandInServer.start() }

    @Test
    fun homeRowsHeroContinueWatchingAndBackdrop() {
        runBlocking {
            val dao = AggregatorApplication.database.watchHistoryDao()
            dao.saveProgress(WatchHistory(9003, "Laughing Matter", "/p.png", "movie", null, null, 300L, 1_200L, false, 2L))
            // The flag argument set to true here is what keeps 9004 out of the continue row, as
            // asserted below.
            dao.saveProgress(WatchHistory(9004, "Midnight Ledger", null, "movie", null, null, 900L, 1_000L, true, 3L))
        }
        val vm = MainViewModel()
        fun ids(rows: List<HomeRow>) = rows.map { it.id }
        val loaded = awaitMain {
            ids(vm.movieRows.value).containsAll(listOf("continue", "trending_movies")) &&
                "trending_tv" in ids(vm.tvRows.value) && vm.tvHeroItems.value.isNotEmpty()
        }
        // On timeout the message lists the row ids that were found.
        assertTrue("${ids(vm.movieRows.value)} ${ids(vm.tvRows.value)}", loaded)
        // Within each set of rows, no id may appear twice and no row may be empty.
        for (rows in listOf(vm.movieRows.value, vm.tvRows.value)) {
            val all = rows.flatMap { row -> row.items.map { it.id } }
            assertEquals(all.distinct(), all)
            assertFalse(rows.any { it.items.isEmpty() })
        }
        val continueRow = vm.movieRows.value.first()
        assertEquals("continue", continueRow.id)
        val resumed = continueRow.items.first { it.id == 9003 }
        assertFalse(continueRow.items.any { it.id == 9004 })
        // Progress is position over duration: 300 / 1200 = 0.25.
        assertEquals(listOf(9003, 300L, 0.25f), listOf(resumed.id, resumed.lastPosition, resumed.progress))
        assertEquals(9001, vm.movieHeroItems.value.single().id)
        // The single movie hero, 9001, must not be repeated in the trending row.
        assertFalse(vm.movieRows.value.first { it.id == "trending_movies" }.items.any { it.id == 9001 })
        assertEquals(9101, vm.tvHeroItems.value.single().id)

        val focused = Movie(9002, "The Quiet Comet")
        vm.onItemFocused(focused)
        assertTrue(awaitMain { vm.ambientBackdrop.value == focused })
    }
}
