/*
 * Keys a row by its first movie's id and ignores the index, so all empty rows share one key.
 */
package com.ellania.ui.screens

import com.ellania.model.Movie

private object GenreMoviesRowKey : (Int, List<Movie>) -> Any {
    override fun invoke(index: Int, row: List<Movie>): Any = "gm_${row.firstOrNull()?.id ?: "empty"}"
}
