/*
 * Fetches one page of genre results from the gatekeeper and wraps the outcome in a Result. The TV
 * call is used only when mediaType is exactly "tv"; any other value uses the movie call.
 */
package com.ellania.repository

import com.ellania.model.Movie

internal suspend fun TmdbRepository.getItemsByGenre(
    mediaType: String,
    genreId: String,
    page: Int
): Result<List<Movie>> {
    return try {
        val response = if (mediaType == "tv") {
            gatekeeper.getTvByGenre(genreId, page)
        } else {
            gatekeeper.getMoviesByGenre(genreId, page)
        }
        
        val movies = response.results
        
        // Map back to media type and mark playable
        movies.forEach { 
            // The response items are changed in place and returned as they are, so callers get the
            // same objects, tagged.
            it.mediaType = mediaType
            it.isPlayable = true
            it.isVerified = true
        }
        
        Result.success(movies)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
