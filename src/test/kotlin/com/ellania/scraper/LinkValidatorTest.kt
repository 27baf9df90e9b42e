package com.ellania.scraper

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkValidatorTest {
    @Test
    fun keepsALinkThatAnswers2xxAndDropsOneThatAnswers404() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/ok.mp4") 200 else 404, -1)
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            assertTrue(LinkValidator().validateLink(StreamLink("$base/ok.mp4", "1080p", "Test")))
            assertFalse(LinkValidator().validateLink(StreamLink("$base/gone.mp4", "1080p", "Test")))
        } finally {
            server.stop(0)
        }
    }
}
