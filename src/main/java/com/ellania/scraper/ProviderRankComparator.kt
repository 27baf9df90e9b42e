package com.ellania.scraper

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
