/*
 * Suspends to fetch season details for tmdbId from a new TmdbRepository, using season 1 when
 * seasonNum is null. The result may be null.
 */
package com.ellania.ui

import com.google.gson.JsonObject
import com.ellania.repository.TmdbRepository
import kotlinx.coroutines.CoroutineScope

internal class SeasonDetailsLoader(
    private val tmdbId: Int,
    private val seasonNum: Int?,
) : suspend (CoroutineScope) -> JsonObject? {
    override suspend fun invoke(scope: CoroutineScope): JsonObject? =
        TmdbRepository().getTvSeasonDetails(tmdbId, seasonNum ?: 1)
}
