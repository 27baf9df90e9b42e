package com.ellania.scraper

import java.util.Locale

// Orders links by provider rank, highest first.
class ProviderRankComparator : Comparator<StreamLink> {
    override fun compare(a: StreamLink, b: StreamLink): Int {
        // Sources are looked up lowercased. Providers absent from PROVIDER_RANK score 0 and sort
        // last.
        val ra = StreamResolver.PROVIDER_RANK[a.source.lowercase()] ?: 0
        val rb = StreamResolver.PROVIDER_RANK[b.source.lowercase()] ?: 0
        return rb.compareTo(ra)
    }
}

/**
 * Comparator that orders [StreamLink] by [qualityComparator] first and, on ties, by
 * provider rank (highest first).
 *
 * Uses [StreamResolver.PROVIDER_RANK]; the first matching key wins, so order is significant.
 */
class QualityThenProviderRankComparator(
    private val qualityComparator: QualityRankComparator,
) : Comparator<StreamLink> {
    override fun compare(a: StreamLink, b: StreamLink): Int {
        // Quality decides first; provider rank only breaks quality ties.
        val qualityCompare = qualityComparator.compare(a, b)
        if (qualityCompare != 0) return qualityCompare
        // Source is lowercased but not trimmed before substring matching; an unmatched source
        // ranks 0.
        val aRank = StreamResolver.PROVIDER_RANK.entries
            .firstOrNull { a.source.lowercase(Locale.ROOT).contains(it.key) }
            ?.value ?: 0
        val bRank = StreamResolver.PROVIDER_RANK.entries
            .firstOrNull { b.source.lowercase(Locale.ROOT).contains(it.key) }
            ?.value ?: 0
        // Passing b before a sorts higher provider ranks first.
        return kotlin.comparisons.compareValues(bRank, aRank)
    }
}
