package com.ellania.scraper

/**
 * Normalized quality tiers. Scrapers report widely different quality strings
 * ("1080p webrip x264", "720p BR-Rip", "4k hdr", ...); these map them onto a fixed ladder.
 */
enum class QualityTier(val label: String, val rank: Int) {
    /**
     * A higher rank means better quality.
     */
    UHD("4K", 5),
    FHD("1080p", 4),
    HD("720p", 3),
    SD("480p", 2),
    LD("360p", 1),
    AUTO("Auto", 0);

    companion object {
        /** Classifies a raw scraper quality string into a tier. Never returns null. */
        fun fromQualityString(q: String?): QualityTier {
            val s = q.orEmpty().lowercase().trim()
            // Checked top to bottom on substrings, so "2160p / 1080p" is UHD. Unmatched text,
            // including null, is AUTO.
            return when {
                "4k" in s || "2160" in s || "uhd" in s -> UHD
                "1080" in s -> FHD
                "720" in s -> HD
                "480" in s -> SD
                "360" in s -> LD
                else -> AUTO
            }
        }
    }
}
