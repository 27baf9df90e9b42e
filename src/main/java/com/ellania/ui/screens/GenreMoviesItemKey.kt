/*
 * Builds a row's key by passing its index and movie chunk to the supplied key function.
 */
package com.ellania.ui.screens

import com.ellania.model.Movie

private class GenreMoviesItemKey(
    private val key: (Int, List<Movie>) -> Any,
    private val items: List<List<Movie>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
