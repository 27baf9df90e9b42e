@file:JvmName("BaseScraperKt")

package com.ellania.scraper

/**
 * Human-readable label for a [StreamLink].
 *
 * Format: "{Provider} · {Tier} · [Type Tag] · {Size} · {Language}"
 * Missing metadata is left out completely, leaving no double separators.
 *
 * Falls back to the "{source} ({quality})" shape when nothing can be extracted
 * or when building the label fails.
 */
fun StreamLink.displayName(): String =
    runCatching {
        val provider = providerLabel()
        // "Auto" is never shown. An unrecognized quality such as "CAM" is shown as given, and a
        // blank one becomes "", which is dropped below.
        val tierLabel = QualityTier.fromQualityString(quality).label.takeIf { it != "Auto" }
            ?: quality.takeIf { it.isNotBlank() }
            ?: ""
        // Sizes of 10 GB and up drop the decimal, so 12.4 gives "12 GB" and 2.34 gives "2.3 GB".
        val size = sizeGb?.let { gb ->
            if (gb >= 10.0) "%.0f".format(gb) + " GB" else "%.1f".format(gb) + " GB"
        }

        val parts = listOf(
            provider.takeIf { it.isNotBlank() },
            tierLabel.takeIf { it.isNotBlank() },
            releaseType?.takeIf { it.isNotBlank() },
            size,
            language?.takeIf { it.isNotBlank() }
        )

        // Reached only when the provider and every other field are blank or missing.
        if (parts.all { it == null }) {
            "$source ($quality)"
        } else {
            parts.filterNotNull().joinToString(" \u00b7 ")
        }
    }.getOrDefault("$source ($quality)")

// Canonical provider names for the display label; unknown names only get their first
// letter capitalized.
private fun normalizeProviderName(raw: String): String = when (
    raw.lowercase().trim()
) {
    "4khdhub" -> "4KHDHub"
    "autoembed" -> "AutoEmbed"
    "uhdmovies" -> "UHDMovies"
    "vidlink" -> "VidLink"
    "vixsrc", "vidsrc" -> "VidSrc"
    "moviesmod" -> "MoviesMod"
    "smashy" -> "Smashy"
    "vidzee" -> "VidZee"
    "bitlaunch" -> "BitLaunch"
    "mp4hydra" -> "MP4Hydra"
    "embedsu" -> "EmbedSU"
    "realdebrid", "real-debrid" -> "Real-Debrid"
    "gatekeeper" -> "Gatekeeper"
    "consumet" -> "Consumet"
    "webview" -> "WebView"
    "showbox" -> "ShowBox"
    else -> raw.replaceFirstChar { it.uppercase() }
}

/**
 * Extracts metadata (release type, file size, language) from raw, unstructured release strings.
 * Returns Triple(releaseType, sizeGb, language), wrapped in runCatching.
 */
fun parseStreamTitle(rawTitle: String?): Triple<String?, Double?, String?> {
    if (rawTitle.isNullOrBlank()) return Triple(null, null, null)
    return runCatching {
        // Release type (like REMUX, BluRay, HDRip)
        val typeRegex = Regex("(?i)\\b(REMUX|BluRay|WEB-?DL|WEBRip|HDRip|HDTV|DVDRip|UHD)\\b")
        val typeMatch = typeRegex.find(rawTitle)
        // Only the first match counts. "webdl" and "Web-DL" both become "WEB-DL".
        val releaseType = typeMatch?.groupValues?.get(1)?.uppercase()?.replace("WEBDL", "WEB-DL")

        // Size (in GB)
        val sizeRegex = Regex("(\\d+(?:\\.\\d+)?)\\s*GB", RegexOption.IGNORE_CASE)
        val sizeMatch = sizeRegex.find(rawTitle)
        // Takes the first "<number> GB" in the title, so "1.5GB" gives 1.5. Sizes given in MB are
        // not matched.
        val sizeGb = sizeMatch?.groupValues?.get(1)?.toDoubleOrNull()

        // Language
        val langRegex = Regex("(?i)\\b(English|Hindi|Vietnamese|Spanish|French|German|Italian|Japanese|Korean|Chinese|Arabic|Russian|Portuguese|Turkish)\\b")
        val langMatch = langRegex.find(rawTitle)
        val language = langMatch?.groupValues?.get(1)

        Triple(releaseType, sizeGb, language)
    }.getOrDefault(Triple(null, null, null))
}

/**
 * The provider component of the source: the name inside the first parentheses if present,
 * else the part before " - ", else the whole trimmed source, normalized.
 */
fun StreamLink.providerLabel(): String {
    val raw = source.trim()
    // "<Provider> (<host or subsource>)" → the name inside the parens names the provider:
    // "Vixsrc (VidSrc)" → VidSrc.
    Regex("""^[^(]+\(([^)]+)\)""").find(raw)?.let { m ->
        return normalizeProviderName(m.groupValues[1])
    }
    // "<Provider> - <sub source>" → just the provider component: "MP4Hydra".
    val sep = raw.indexOf(" - ")
    // sep > 0 keeps a source that starts with " - " from being cut to an empty name. "MP4Hydra -
    // Server 2" gives "MP4Hydra".
    if (sep > 0) return normalizeProviderName(raw.substring(0, sep))
    return normalizeProviderName(raw)
}
