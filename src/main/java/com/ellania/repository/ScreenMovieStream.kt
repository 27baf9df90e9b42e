package com.ellania.repository

import android.util.Log
import com.ellania.data.local.StreamAvailability
import com.ellania.model.Movie
import com.ellania.scraper.StreamResolver
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/** Resolves streams for [movie], stores whether any were found and returns that result. */
suspend fun CoroutineScope.screenMovieStream(repository: TmdbRepository, movie: Movie): Boolean {
    // Any mediaType other than "tv" is resolved as a movie; TV is probed only at season 1, episode
    // 1.
    val type = if (movie.mediaType == "tv") "tv" else "movie"
    val result = try {
        repository.streamResolver.resolve(
            tmdbId = movie.id,
            type = type,
            season = if (type == "tv") 1 else null,
            episode = if (type == "tv") 1 else null,
            title = movie.originalTitle?.ifBlank { movie.title } ?: movie.title,
            year = movie.releaseDate?.take(4) ?: "",
        )
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not stored as "no streams".
        throw e
    } catch (e: Exception) {
        Log.e("TmdbRepository", "Screening error for [${movie.id}] ${movie.title}", e)
        // A resolver failure is not saved as no streams, so a later screening tries again.
        return false
    }
    // year above is the first four characters, e.g. "2019-05-01" gives "2019".
    val has = result.allStreams.isNotEmpty()
    try {
        repository.streamAvailabilityDao.insert(
            StreamAvailability(movie.id, has),
        )
    } catch (e: Exception) {
        Log.e("TmdbRepository", "Error saving stream availability for ${movie.id}", e)
    }
    Log.d("TmdbRepository", if (has) "✅ Streams found for [${movie.id}] ${movie.title}"
                            else      "🚫 No streams for [${movie.id}] ${movie.title} — will be hidden")
    return has
}
