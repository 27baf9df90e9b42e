package com.ellania.repository

import android.util.Log
import com.ellania.data.local.StreamAvailability
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Check stream availability for a batch of movies via the Gatekeeper.
 * Returns a map of movie ID -> hasStream boolean.
 * Uses the local cache to avoid redundant Gatekeeper calls.
 */
internal suspend fun TmdbRepository.batchCheckStreams(
    ids: List<Int>,
    mediaType: String
): Map<Int, Boolean> {
    // Results are filled from the cache and from the Gatekeeper, so order follows resolution, not
    // the order of ids.
    val resultMap = mutableMapOf<Int, Boolean>()
    val missingIds = mutableListOf<Int>()

    // 1. Check local cache first
    ids.forEach { id ->
        val cached = streamAvailabilityDao.getHasStream(id)
        if (cached != null) {
            // The cache stores an Int; only 1 means true, any other stored value means false.
            resultMap[id] = cached == 1
        } else {
            missingIds.add(id)
        }
    }

    // Everything was cached, so no coroutines are started.
    if (missingIds.isEmpty()) {
        return resultMap
    }

    // 2. Fetch missing from Gatekeeper in parallel
    return coroutineScope {
        val deferredResults = missingIds.map { id ->
            async {
                try {
                    val json = if (mediaType == "tv") gatekeeper.getStreams(mediaType, id, 1, 1) else gatekeeper.getStreams(mediaType, id)
                    // Elvis binds tighter than >, so a missing "streams" array counts as 0 and
                    // gives false.
                    val hasStream = json.getAsJsonArray("streams")?.size() ?: 0 > 0
                    Pair(id, hasStream)
                } catch (e: Exception) {
                    Log.e("TmdbRepository", "Gatekeeper stream check failed for $mediaType/$id", e)
                    // This fallback is cached below like a real answer.
                    Pair(id, true) // Fail-safe to true
                }
            }
        }
        
        val results = deferredResults.awaitAll()
        results.forEach { (id, hasStream) ->
            resultMap[id] = hasStream
            // Save to local cache
            try {
                // A failed cache write is only logged; the result is still returned.
                streamAvailabilityDao.insert(StreamAvailability(tmdbId = id, hasStream = hasStream))
            } catch (e: Exception) {
                Log.e("TmdbRepository", "Error caching stream availability for $id", e)
            }
        }

        resultMap
    }
}
