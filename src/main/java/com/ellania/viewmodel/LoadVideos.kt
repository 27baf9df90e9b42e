/*
 * Returns trailers for the movie: a mediaType of exactly "tv" uses the TV trailer lookup, and any
 * other value uses the movie lookup.
 */
package com.ellania.viewmodel

import com.ellania.model.Movie
import com.ellania.model.Video
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadVideos(viewModel: DetailsViewModel, movie: Movie): List<Video> {
    return if (movie.mediaType == "tv") viewModel.repository.getTvTrailers(movie.id)
    else viewModel.repository.getMovieTrailers(movie.id)
}
