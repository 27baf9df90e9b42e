/*
 * Returns the repository's movie-details JSON for the movie's id, which may be null.
 */
package com.ellania.viewmodel

import com.google.gson.JsonObject
import com.ellania.model.Movie
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadFullMovie(viewModel: DetailsViewModel, movie: Movie): JsonObject? {
    return viewModel.repository.getMovieDetails(movie.id)
}
