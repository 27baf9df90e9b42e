/*
 * Renders HomeScreen for the Movies and TV tabs against the server from StandInServer.start(), and
 * checks HeroSlider's automatic advance on the test clock. The movies test seeds watch history so
 * Continue Watching has a card. It then checks that focusing a poster sets MainViewModel's ambient
 * backdrop and clicking one calls onMovieClick. A Continue Watching card must instead start
 * PlayerActivity at its saved position.
 */
package com.ellania.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.requestFocus
import com.ellania.AggregatorApplication
import com.ellania.data.local.WatchHistory
import com.ellania.model.Movie
import com.ellania.stubs.StandInServer
import com.ellania.ui.PlayerActivity
import com.ellania.viewmodel.HomeTab
import com.ellania.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp")
class HomeScreenTest {
    init { StandInServer.start() }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun moviesTabHeroRowsBackdropClickAndContinueWatching() {
        runBlocking {
            // A position of 300 out of 1_200 is a quarter watched, so the film should appear in
            // Continue Watching.
            AggregatorApplication.database.watchHistoryDao()
                .saveProgress(WatchHistory(9003, "Laughing Matter", null, "movie", null, null, 300L, 1_200L, false, 2L))
        }
        val vm = MainViewModel()
        val clicked = mutableListOf<Movie>()
        rule.setContent { HomeScreen(tab = HomeTab.MOVIES, onMovieClick = { clicked += it }, viewModel = vm) }
        rule.waitFor { rule.shows("Trending Movies") && rule.shows("Continue Watching") && rule.shows("The Quiet Comet") }
        assertTrue(rule.shows("Iron Harbor") && rule.shows("▶  Play"))

        rule.onNodeWithText("The Quiet Comet").requestFocus()
        // Focus alone must set the backdrop to the focused title, before any click.
        rule.waitFor { vm.ambientBackdrop.value?.id == 9002 }
        rule.onNodeWithText("The Quiet Comet").performClick()
        assertEquals(listOf(9002), clicked.map { it.id })

        // A Continue Watching card starts playback itself with START_POSITION at the saved 300,
        // and onMovieClick is not called, so clicked stays as it was.
        rule.onNodeWithText("Laughing Matter").performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertEquals(9003, started.getIntExtra("TMDB_ID", 0))
        assertEquals(300L, started.getLongExtra("START_POSITION", 0L))
        assertEquals(listOf(9002), clicked.map { it.id })
    }

    /** A page of 20 holds every series, so Trending Series shows all but the hero, which Airing Today then shows. */
    @Test
    fun tvTabShowsTheSeriesHeroAndRows() {
        rule.setContent { HomeScreen(tab = HomeTab.TV, viewModel = MainViewModel()) }
        rule.waitFor { rule.shows("Trending Series") && rule.shows("Quarry Town") && rule.shows("Airing Today") }
        assertTrue(rule.shows("Glass Kingdom"))
    }

    @Test
    fun heroSliderMovesToTheNextTitleOnItsOwn() {
        val items = listOf(Movie(id = 1, title = "First Light"), Movie(id = 2, title = "Second Wind"))
        rule.setContent { HeroSlider(items, FocusRequester(), FocusRequester(), null, {}, {}, {}) }
        rule.onNodeWithText("First Light").assertExists()
        // Moves the test clock 9_000 ms; by then the slider must have moved to the second title
        // and dropped the first from the tree.
        rule.mainClock.advanceTimeBy(9_000)
        rule.onNodeWithText("Second Wind").assertExists()
        rule.onNodeWithText("First Light").assertDoesNotExist()
    }
}
