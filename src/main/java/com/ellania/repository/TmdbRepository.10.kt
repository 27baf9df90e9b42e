package com.ellania.repository

import android.util.Log
import com.ellania.AggregatorApplication
import com.ellania.data.local.AppPreferences
import com.ellania.network.GatekeeperApiService
import javax.inject.Inject
import kotlinx.coroutines.flow.first

class TmdbRepository @Inject constructor(
    private val gatekeeper  : GatekeeperApiService,
) {

    /**
     * The gate lives in the companion so all repository instances share one set, replaced whole
     * rather than mutated.
     */
    companion object {
        /**
         * The verified-ID gate. Set by [seedVerifiedIdsFromDisk] and
         * [syncVerifiedIds]. Volatile so writes are visible to readers on
         * other threads.
         */
        @Volatile
        private var verifiedIds: Set<Int> = emptySet()

        /** Membership check against the verified-ID set. */
        fun isVerified(tmdbId: Int): Boolean = verifiedIds.contains(tmdbId)

        /** Snapshot of the verified-ID set, or null while it is empty. */
        fun verifiedSnapshot(): Set<Int>? {
            // Read the volatile field once so the empty check and the returned set are the same
            // instance, even if a sync replaces it in between.
            val set = verifiedIds
            return if (set.isEmpty()) null else set
        }
    }

    /**
     * Seed the verified-ID set from disk cache. An empty disk set leaves the
     * gate unchanged.
     *
     * Non-fatal: a failure while reading the disk data is logged and the gate
     * is left unchanged.
     */
    suspend fun seedVerifiedIdsFromDisk() {
        try {
            val diskIds = AppPreferences.getVerifiedIds(AggregatorApplication.appContext).first()
            // Skipping an empty disk set means a blank cache never clears a set that
            // syncVerifiedIds may already have installed.
            if (diskIds.isNotEmpty()) {
                verifiedIds = diskIds
                Log.d("TmdbRepository", "Seeded ${diskIds.size} verified IDs from disk")
            }
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Failed to seed verified IDs from disk (non-fatal)", e)
        }
    }

    /**
     * Fetches the verified IDs from Gatekeeper, updates the static [verifiedIds]
     * gate, persists the set to [AppPreferences] and prunes cached movies that
     * are no longer in the set.
     */
    suspend fun syncVerifiedIds() {
        // Do NOT touch verifiedIds when the fetch fails — last-known-good preserved.
        try {
            // An empty response is accepted as-is here, unlike the disk seed, and then makes
            // verifiedSnapshot return null.
            val ids = gatekeeper.getVerifiedIds().toSet()
            verifiedIds = ids
            AppPreferences.setVerifiedIds(AggregatorApplication.appContext, ids)
            // Prune cached rows that are no longer in the verified set.
            // Prune failure must not abort the sync (persistence is already
            // done above) — log non-fatally.
            try {
                getCachedMovieDao().deleteIdsNotIn(ids)
            } catch (e: Exception) {
                Log.e("TmdbRepository", "Cache prune after sync failed (non-fatal)", e)
            }
            Log.d("TmdbRepository", "Synced ${ids.size} verified IDs from Gatekeeper, pruned stale cache entries")
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Failed to sync verified IDs (using last-known-good)", e)
        }
    }
}
