/*
 * Renders two PosterCards in a column and checks what each shows and reports. One movie comes
 * through TmdbRepository, as a home row's titles do, and the other is a plain Movie built by hand.
 * Only the first card may show the VERIFIED badge, the 1080p label and a 0.4 progress bar. Focus
 * and click callbacks are recorded as strings in the order they fire.
 */
package com.ellania.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.requestFocus
import com.ellania.model.Movie
import com.ellania.model.TmdbResponse
import com.ellania.repository.TmdbRepository
import com.ellania.stubs.StandInServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosterCardTest {
    init { StandInServer.start() } // before the repository's services take their addresses
    @get:Rule val rule = createComposeRule()

    @Test
    fun cardShowsWhatTheMovieSaysAndReportsFocusAndClick() {
        // Marked playable and verified by the repository, as a home row's titles are.
        val row = TmdbRepository().getMoviesByCategoryPaged("poster_card_test", "movie", isPreFiltered = true) {
            TmdbResponse(listOf(Movie(id = 9001, title = "Dune", releaseDate = "2021-09-15", voteAverage = 7.84)))
        }
        // copy sets a progress of 0.4f, which the card's bar must report within the range 0f..1f.
        val dune = runBlocking { row.first() }.single().copy(progress = 0.4f)
        val plain = Movie(id = 2, title = "Plain", progress = 1f)
        val events = mutableListOf<String>()
        rule.setContent {
            Column {
                for (movie in listOf(dune, plain)) {
                    PosterCard(movie, onFocused = { events += "focus ${it.id}" }, onClick = { events += "click ${it.id}" })
                }
            }
        }
        // 2021 comes from the release date, and 7.84 is shown rounded to one decimal as 7.8.
        rule.onNodeWithText("2021 · ★ 7.8").assertExists()
        rule.onAllNodesWithText("VERIFIED").assertCountEquals(1)
        rule.onAllNodesWithText("1080p").assertCountEquals(1)
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))).assertCountEquals(1)

        rule.onNodeWithText("Plain").requestFocus()
        rule.onNodeWithText("Dune").performClick()
        // Focusing Plain records only its focus, and clicking Dune records only its click, in that
        // order.
        assertEquals(listOf("focus 2", "click 9001"), events)
    }
}
