/*
 * Returns the repository's raw TV-credits JSON for the movie's id, which may be null.
 */
package com.ellania.viewmodel

import com.google.gson.JsonObject
import com.ellania.model.Movie
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadCastResponse(viewModel: DetailsViewModel, movie: Movie): JsonObject? {
    return viewModel.repository.getTvCredits(movie.id)
}
