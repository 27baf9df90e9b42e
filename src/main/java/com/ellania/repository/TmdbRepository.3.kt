package com.ellania.repository

import a1.x2
import com.ellania.model.Movie
import com.ellania.network.GatekeeperApiService
import com.ellania.network.TmdbApiService
import javax.inject.Inject
import x2.w0_2

/**
 * Genre rows come pre-filtered from the gatekeeper, while the HBO row queries TMDB discovery
 * directly with an API key and is not marked pre-filtered.
 */
class TmdbRepository @Inject constructor(
    private val api: TmdbApiService,
    private val gatekeeper: GatekeeperApiService
) {
    // =========================================================================
    // COMEDY
    // =========================================================================
    suspend fun getComedyMoviesFlow() = getMoviesByCategoryPaged("genre_comedy", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("35", page) }
    /**
     * The "_tv" suffix keeps this category key distinct from the comedy movie key, even though
     * both use genre "35".
     */
    suspend fun getComedyTvFlow() = getMoviesByCategoryPaged("genre_comedy_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getTvByGenre("35", page) }

    // =========================================================================
    // CRIME
    // =========================================================================
    suspend fun getCrimeMoviesFlow() = getMoviesByCategoryPaged("genre_crime", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("80", page) }
    suspend fun getCrimeTvFlow() = getMoviesByCategoryPaged("genre_crime_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getTvByGenre("80", page) }

    // =========================================================================
    // DRAMA
    // =========================================================================
    suspend fun getDramaMoviesFlow() = getMoviesByCategoryPaged("genre_drama", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("18", page) }
    suspend fun getDramaTvFlow() = getMoviesByCategoryPaged("genre_drama_tv", "tv", isPreFiltered = true) { page -> gatekeeper.getTvByGenre("18", page) }

    // =========================================================================
    // HBO
    // =========================================================================
    suspend fun getHboShowsFlow() = getMoviesByCategoryPaged("hbo_shows", "tv") { page ->
        api.discoverTvByNetwork(getApiKey(), "49", page)
    }

    // =========================================================================
    // HORROR
    // =========================================================================
    suspend fun getHorrorMoviesFlow() = getMoviesByCategoryPaged("genre_horror", "movie", isPreFiltered = true) { page -> gatekeeper.getMoviesByGenre("27", page) }

    suspend fun getItemsByGenre(mediaType: String, genreId: String, page: Int): Result<List<Movie>> = x2(w0_2.b) {
        // An exception from either gatekeeper call comes back as a failed Result instead of being
        // thrown to the caller.
        runCatching {
            // The first matching branch wins. The mediaType match is exact and case-sensitive, so
            // any value other than "movie" or "tv" yields a successful empty list.
            when {
                mediaType == "movie" && genreId == "35" -> gatekeeper.getMoviesByGenre(genreId, page).results
                mediaType == "tv" && genreId == "35" -> gatekeeper.getTvByGenre(genreId, page).results
                mediaType == "movie" -> gatekeeper.getMoviesByGenre(genreId, page).results
                mediaType == "tv" -> gatekeeper.getTvByGenre(genreId, page).results
                else -> emptyList()
            }
        }
    }
}
