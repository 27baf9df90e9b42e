package com.ellania.scraper

import com.ellania.model.Movie

/**
 * Contract implemented by every stream source.
 */
interface BaseScraper {

    /** Display name of the scraper */
    val name: String

    /**
     * Search for a movie.
     * Returns the scraper-specific page URL/ID on success, null on failure.
     */
    suspend fun search(movie: Movie): String?

    /**
     * Fetch stream/download links for a given movie page URL (returned by [search]).
     */
    suspend fun getStreamLinks(moviePageUrl: String): List<StreamLink>
}
