/*
 * Passes each movie it receives to MainViewModel.onItemFocused and returns that call's result.
 */
package com.ellania.ui.screens

import com.ellania.model.Movie
import com.ellania.viewmodel.MainViewModel

internal class ItemFocusHandler(
    private val viewModel: MainViewModel
) : (Movie) -> Unit {
    override fun invoke(movie: Movie) = viewModel.onItemFocused(movie)
}
