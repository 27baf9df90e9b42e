/*
 * Exercises the search screen and its genre grid under Robolectric against StandInServer, a local
 * HTTP server whose address is set before any screen exists. Typing goes through the first
 * EditText in the activity's view tree rather than through Compose text actions. Results, paging
 * and analytics are then checked both on screen and in the server's request and event logs. The
 * genre tests reach GenreMoviesViewModel in two ways: from the activity's store, as the grid uses
 * it, or built directly so that its load and reset calls run without any UI.
 */
package com.ellania.ui.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ellania.stubs.StandInServer
import com.posthog.PostHog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h300dp")
class SearchScreenTest {
    /**
     * Runs for each test instance, but start returns the saved address after its first call, so
     * the whole JVM shares one server and its recorded requests.
     */
    init { StandInServer.start() }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Searches depth-first: the view itself if it is an EditText, otherwise the first match among
     * a group's children in order, or null when there is none.
     */
    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    /**
     * setText replaces the whole field, so each call leaves exactly text in it; typing H after
     * Harbor cuts the query back to one letter.
     */
    private fun type(text: String) {
        rule.waitFor { rule.activity.window.decorView.editText() != null }
        rule.runOnUiThread { rule.activity.window.decorView.editText()!!.setText(text) }
    }

    @Test
    fun typingSearchesOneLetterKeepsGenresUnknownWordFindsNothing() {
        rule.setContent { SearchScreen() }
        rule.waitFor { rule.shows("Action") }

        type("H")
        rule.waitForIdle()
        assertTrue(rule.shows("Action"))

        // The server's search matches every typed word against the start of some title word, so
        // harbor matches the second word of Iron Harbor.
        type("Harbor")
        rule.waitFor { rule.shows("Iron Harbor") }
        assertFalse(rule.shows("Action"))
        // Cut below two letters, which clears the results, and typed again within the debounce: searched again.
        type("H")
        rule.waitForIdle()
        Thread.sleep(50)
        type("Harbor")
        rule.waitFor { rule.shows("Iron Harbor") }

        type("qwxz")
        rule.waitFor { rule.shows("No results for \"qwxz\"") }

        // flush sends queued events to the server's analytics path, which records each one; only a
        // search event whose query is Harbor is required.
        PostHog.flush()
        rule.waitFor {
            StandInServer.analyticsEvents.any { e ->
                e.get("event")?.asString == "search" && e.getAsJsonObject("properties")?.get("query")?.asString == "Harbor"
            }
        }
    }

    /** A screen that shows only the genre grid's header, so that the end of its first page (20) comes into view by scrolling. */
    @Test
    @Config(qualifiers = "w1280dp-h90dp")
    fun genreTileOpensItsGridLoadsTheNextPageAtTheEndAndBackCloses() {
        rule.setContent { SearchScreen() }
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Action"))
        rule.onNodeWithText("Action").performClick()
        val genreVm = ViewModelProvider(rule.activity)[GenreMoviesViewModel::class.java]
        rule.waitFor { rule.shows("Action Movies") && genreVm.movies.value.any { it.title == "Iron Harbor" } && !genreVm.isLoading.value }
        // The log stores each request as method, path and query, so this matches a genre 28
        // request that has page=2 anywhere in its query.
        fun pageTwo() = StandInServer.requests.any { it.startsWith("GET /gatekeeper/movies/genre/28?") && "page=2" in it }
        assertFalse(pageTwo())
        assertEquals(20, genreVm.movies.value.size)
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Flint and Fury")) // the 20th
        // With the 20 per page seen above, the server's page 2 drops the first 20 matches and
        // returns the rest, here the five that bring the total to 25.
        rule.waitFor { pageTwo() && genreVm.movies.value.size == 25 }

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor { rule.shows("Search") && !rule.shows("Action Movies") }
    }

    /** A second call right after the first fetches no page twice, and a reset drops the page still on its way. */
    @Test
    fun genrePagesAreFetchedOnceAndAResetDropsAPageInFlight() {
        fun pageRequests() = StandInServer.requests.count { it.startsWith("GET /gatekeeper/movies/genre/28?") }
        val genreVm = GenreMoviesViewModel()
        genreVm.loadGenre("28", "movie")
        genreVm.loadNextPage()
        rule.waitFor { genreVm.movies.value.isNotEmpty() && !genreVm.isLoading.value }
        Thread.sleep(500)
        rule.waitForIdle()
        assertEquals(20, genreVm.movies.value.map { it.id }.distinct().size)
        assertEquals(20, genreVm.movies.value.size)

        // Reset once the next fetch has reached the server; its page comes back to the main thread after that.
        val before = pageRequests()
        genreVm.reset()
        genreVm.loadGenre("28", "movie")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls in real time for up to 10 s; the server logs a request before building its reply,
        // so a new entry means the fetch is out but its page has not yet been delivered.
        while (pageRequests() == before && System.currentTimeMillis() < deadline) Thread.sleep(10)
        genreVm.reset()
        Thread.sleep(1000)
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), genreVm.movies.value)
        assertFalse(genreVm.isLoading.value)
    }
}
