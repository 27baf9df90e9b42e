/*
 * Returns the repository's JSON for one season, picked by seasonNum, of the movie's id, which may
 * be null.
 */
package com.ellania.viewmodel

import com.google.gson.JsonObject
import com.ellania.model.Movie
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadSeasonDetail(viewModel: DetailsViewModel, movie: Movie, seasonNum: Int): JsonObject? {
    return viewModel.repository.getTvSeasonDetails(movie.id, seasonNum)
}
