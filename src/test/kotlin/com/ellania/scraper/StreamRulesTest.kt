package com.ellania.scraper

import androidx.test.core.app.ApplicationProvider
import com.ellania.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    @Test
    fun titlesQualitiesBlacklistAndBestFirstOrder() {
        // "WEBDL" is expected back as "WEB-DL", "2.5 GB" as the number 2.5, and the trailing
        // language as is. A null title gives null in all three places.
        assertEquals(Triple("WEB-DL", 2.5, "Hindi"), parseStreamTitle("Film 2023 1080p WEBDL 2.5 GB Hindi"))
        assertEquals(Triple(null, null, null), parseStreamTitle(null))
        // A string naming both 2160p and 1080p is expected to map to UHD. 720p maps to HD, and a
        // missing quality maps to AUTO.
        assertEquals(QualityTier.UHD, QualityTier.fromQualityString("2160p / 1080p"))
        assertEquals(QualityTier.HD, QualityTier.fromQualityString("720p BR-Rip"))
        assertEquals(QualityTier.AUTO, QualityTier.fromQualityString(null))

        StandInServer.start() // before ApiClient is first touched
        val resolver = StreamResolver(ApplicationProvider.getApplicationContext())
        // A link whose quality is HDCAM is expected to be rejected, whatever its provider.
        assertTrue(resolver.isBlacklisted(StreamLink("http://h/a.mp4", "HDCAM", "BitLaunch")))
        // Each URL ends in a digit used as the link's id. Trace: 4K (5) comes first, then the
        // three 1080p links by provider: Real-Debrid (4), Gatekeeper (3), VidSrc (2). The 720p
        // Real-Debrid link (1) comes last despite its top provider.
        val links = listOf(
            StreamLink("http://h/1", "720p", "Real-Debrid"),
            StreamLink("http://h/2", "1080p", "VidSrc (Server 1)"),
            StreamLink("http://h/3", "1080p", "Gatekeeper (VixSrc)"),
            StreamLink("http://h/4", "1080p", "Real-Debrid"),
            StreamLink("http://h/5", "4K", "BitLaunch"),
        )
        // Resolution first, then provider: Real-Debrid > Gatekeeper > BitLaunch/VixSrc > VidSrc.
        assertEquals(listOf(5, 4, 3, 2, 1), resolver.sortStreams(links).map { it.url.last().digitToInt() })
    }
}
