package com.ellania.ui.screens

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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h300dp")
class SearchScreenTest {
    init { StandInServer.start() }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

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

        type("Harbor")
        rule.waitFor { rule.shows("Iron Harbor") }
        assertFalse(rule.shows("Action"))

        type("qwxz")
        rule.waitFor { rule.shows("No results for \"qwxz\"") }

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
        fun pageTwo() = StandInServer.requests.any { it.startsWith("GET /gatekeeper/movies/genre/28?") && "page=2" in it }
        assertFalse(pageTwo())
        assertEquals(20, genreVm.movies.value.size)
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Flint and Fury")) // the 20th
        rule.waitFor { pageTwo() && genreVm.movies.value.size == 25 }

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor { rule.shows("Search") && !rule.shows("Action Movies") }
    }
}
