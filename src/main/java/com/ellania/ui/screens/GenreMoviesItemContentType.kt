/*
 * Gives every row the same null content type; an index outside the list throws.
 */
package com.ellania.ui.screens

import com.ellania.model.Movie

private class GenreMoviesItemContentType(
    private val items: List<List<Movie>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val row = items[index]
        return null
    }
}
