package com.ellania.ui

import com.google.gson.JsonObject
import com.ellania.repository.TmdbRepository

import x2.j0_2

private class PlayerScreenDetails(
    private val tmdbId: Int,
    private val seasonNum: Int?,
) : suspend (j0_2) -> JsonObject {
    /**
     * A null season falls back to season 1; the scope argument is ignored.
     */
    override suspend fun invoke(scope: j0_2): JsonObject =
        TmdbRepository().getTvSeasonDetails(tmdbId, seasonNum ?: 1)
}
