/*
 * Stream quality choices with user-facing labels, stored by enum name and read back with ASK as
 * the fallback.
 */
package com.ellania.data.local

enum class QualityPreference {
    ASK,
    AUTO,
    UHD,
    FHD,
    HD;

    fun displayLabel(): String = when (this) {
        ASK -> "Ask every time"
        AUTO -> "Auto (fastest)"
        UHD -> "4K"
        FHD -> "1080p"
        HD -> "720p"
    }

    companion object {
        /**
         * The match is exact and case-sensitive: "FHD" gives FHD, while "fhd", null or an unknown
         * name gives ASK.
         */
        fun fromStored(s: String?): QualityPreference =
            entries.firstOrNull { it.name == s } ?: ASK
    }
}
