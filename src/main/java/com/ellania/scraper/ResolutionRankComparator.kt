/*
 * Ranks each link by its lowercased quality in StreamResolver.RESOLUTION_RANK.
 */
package com.ellania.scraper

// Orders links by resolution rank, highest first.
class ResolutionRankComparator : Comparator<StreamLink> {
    override fun compare(a: StreamLink, b: StreamLink): Int {
        // Qualities missing from the map rank 0 and tie with each other.
        val ra = StreamResolver.RESOLUTION_RANK[a.quality.lowercase()] ?: 0
        val rb = StreamResolver.RESOLUTION_RANK[b.quality.lowercase()] ?: 0
        return rb.compareTo(ra)
    }
}
