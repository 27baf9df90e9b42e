package com.ellania.scraper

import com.ellania.model.Movie
import com.ellania.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VidSrcScraperTest {
    @Test
    fun followsServersToDecodedLinksAndFallsBackToTheIframe() = runBlocking {
        StandInServer.start()
        val scraper = VidSrcScraper()
        val links = scraper.getStreamLinks(scraper.search(Movie(9001))!!)
        assertEquals(listOf("VidSrc (Vidplay 1080p) 1080p", "VidSrc (Filemoon 720p) 720p"), links.map { "${it.source} ${it.quality}" })
        assertTrue(links.all { "/media/movie-9001-vidsrc-" in it.url })

        val framed = scraper.getStreamLinks(scraper.search(Movie(9002))!!).single()
        assertEquals("VidSrc", framed.source)
        assertTrue(framed.url.endsWith("/media/movie-9002-vidsrc-1080p.mp4"))
    }
}
