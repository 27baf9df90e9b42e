package com.ellania.scraper

import java.util.Comparator
import java.util.Locale

/**
 * Comparator that ranks [StreamLink] by quality (highest resolution first).
 * Uses [StreamResolver.RESOLUTION_RANK]; the first matching key wins.
 */
class QualityRankComparator : Comparator<StreamLink> {
    override fun compare(a: StreamLink, b: StreamLink): Int {
        // Quality is lowercased and trimmed before substring matching; an unmatched quality ranks
        // 0.
        val aRank = StreamResolver.RESOLUTION_RANK.entries
            .firstOrNull { a.quality.lowercase(Locale.ROOT).trim().contains(it.key) }
            ?.value ?: 0
        val bRank = StreamResolver.RESOLUTION_RANK.entries
            .firstOrNull { b.quality.lowercase(Locale.ROOT).trim().contains(it.key) }
            ?.value ?: 0
        // Ties return 0, so a stable sort keeps input order.
        return kotlin.comparisons.compareValues(bRank, aRank)
    }
}
