/*
 * Lazy-list item content that draws a HeroSlider from the given movies and focus requesters and
 * forwards its events to the owner.
 */
package com.ellania.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.ellania.model.Movie

private class HeroSliderItem(
    private val heroItems: List<Movie>,
    private val playFocusRequester: FocusRequester,
    private val watchlistFocusRequester: FocusRequester,
    private val onMovieClick: (Movie) -> Unit,
    private val context: Context,
    private val lastHeroSlot: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Clicks go to onMovieClick, the watchlist action only shows a short toast naming the
        // movie, and each slot the slider reports is stored in lastHeroSlot.
        HeroSlider(heroItems, playFocusRequester, watchlistFocusRequester, null, { movie -> onMovieClick(movie) }, { movie -> android.widget.Toast.makeText(context, "Added ${movie.title} to Watchlist", android.widget.Toast.LENGTH_SHORT).show() }, { slot -> lastHeroSlot.value = slot })
    }
}
