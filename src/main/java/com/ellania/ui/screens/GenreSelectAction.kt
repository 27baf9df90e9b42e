package com.ellania.ui.screens

import androidx.compose.runtime.MutableState

// Remembers the selected tile's index and reports the selected genre
internal class GenreSelectAction(
    private val flatIndex: Int,
    private val onGenreSelected: (GenreItem) -> Unit,
    private val genre: GenreItem,
    private val lastSelectedGenreIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The index is saved before the callback runs, so it is set even if the callback throws.
        lastSelectedGenreIndex.value = flatIndex
        onGenreSelected(genre)
    }
}
