/*
 * The services stand-in: one HTTP server (the JDK's com.sun.net.httpserver) that stands in for every outside service
 * the app talks to — TMDB's API (/tmdb/3/) and image host (/image/), the app's backend "gatekeeper" (/gatekeeper/),
 * the custom scraper API (/scraper/), Torrentio (/torrentio/), Real-Debrid's REST API and OAuth device flow
 * (/realdebrid/), vidsrc embed pages (/vidsrc/), the update server (/update/) and analytics (/analytics/).
 * Every answer is computed from stubs/catalog.json and the request; playable links point at stubs/tiny.mp4 (/media/).
 * Tests call StandInServer.start(); run by itself (see README) it listens on 127.0.0.1:8700 or the port given.
 */
package com.ellania.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object StandInServer {
    private class Cast(val name: String, val character: String)
    private class Episode(val name: String, val overview: String)
    private class Season(val episodes: List<Episode>)
    private class Stream(val service: String, val quality: String, val provider: String?, val name: String?,
                         val title: String?, val via: String?)
    private class Title(val id: Int, val type: String, val title: String, val overview: String, val date: String,
                        val rating: Double, val popularity: Double, val genres: List<Int>, val networks: List<Int>?,
                        val imdb: String, val verified: Boolean, val cast: List<Cast>, val trailers: List<String>,
                        val seasons: List<Season>?, val streams: List<Stream>)
    private class Release(val versionCode: Int, val versionName: String, val releaseNotes: String, val apkSize: Int)
    private class RealDebrid(val tokens: List<String>, val interval: Int, val expiresIn: Int)
    private class Catalog(val pageSize: Int, val genres: Map<String, String>, val networks: Map<String, String>,
                          val latest: Int, val releases: List<Release>, val realDebrid: RealDebrid, val titles: List<Title>)

    /** A reply: status, body and content type; a [pace] (ms) sends the body in 8 KB parts that far apart, as over a slow line. */
    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json", val pace: Long = 0)

    /** A Real-Debrid torrent added with addMagnet. */
    private class Torrent(val hash: String, val filename: String, val media: String, val quality: String, var selected: Boolean = false)

    /** A pending OAuth device code; granted once the verification page is opened. */
    private class Device(val userCode: String, var granted: Boolean = false, var secret: String? = null)

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private lateinit var catalog: Catalog
    private lateinit var dir: File
    private var base: String? = null
    private val log = CopyOnWriteArrayList<String>()
    private val events = CopyOnWriteArrayList<JsonObject>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val torrents = ConcurrentHashMap<String, Torrent>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val counter = AtomicInteger()
    private const val RELEASE_TIME = 1_700_000_000_000L

    /** Every request received, as "METHOD /path?query", oldest first. */
    val requests: List<String> get() = log.toList()

    /** Every analytics event received (PostHog's event objects: event, properties, ...), oldest first. */
    val analyticsEvents: List<JsonObject> get() = events.toList()

    /** The Real-Debrid verification page: opening it grants the pending device codes. */
    val verificationUrl: String get() = "${start()}/realdebrid/device"

    /** The version code of the release the update service offers (one of the catalogue's releases); the catalogue's latest unless a test sets another. */
    @Volatile var latestVersionCode: Int = 0

    /** Forgets the recorded requests and analytics events. */
    fun reset() { log.clear(); events.clear() }

    /** Starts the server once per JVM (a free port unless one is given), sets `ellania.server` and returns its address. */
    @Synchronized
    fun start(port: Int = 0): String {
        base?.let { return it }
        System.setProperty("java.awt.headless", "true")
        dir = File(System.getProperty("ellania.stubs", "stubs")).absoluteFile
        catalog = gson.fromJson(File(dir, "catalog.json").readText(), Catalog::class.java)
        latestVersionCode = catalog.latest
        tokens += catalog.realDebrid.tokens
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        server.start()
        val address = "http://127.0.0.1:${server.address.port}"
        System.setProperty("ellania.server", address)
        base = address
        return address
    }

    @JvmStatic
    fun main(args: Array<String>) {
        println("Stand-in serving at ${start(args.firstOrNull()?.toInt() ?: 8700)}")
        Thread.currentThread().join()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path.replace(Regex("/+"), "/").trim('/')
            val raw = ex.requestURI.rawQuery
            log += "${ex.requestMethod} /$path" + (raw?.let { "?$it" } ?: "")
            val bytes = ex.requestBody.readBytes().let {
                if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it.inputStream()).readBytes() else it
            }
            val q = form(raw) + if (ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("form")) form(String(bytes)) else emptyMap()
            val s = path.split('/')
            when (s[0]) {
                "tmdb" -> tmdb(s.drop(2), q)
                "image" -> image(s.last(), s.getOrNull(s.size - 2).orEmpty())
                "gatekeeper" -> gatekeeper(s.drop(1), q, String(bytes))
                "scraper" -> scraper(s.drop(1))
                "torrentio" -> torrentio(s.drop(1))
                "realdebrid" -> realDebrid(s.drop(1), q, ex.requestHeaders.getFirst("Authorization"))
                "vidsrc" -> vidsrc(s.drop(1))
                "update" -> update(s.drop(1))
                "analytics" -> analytics(s.drop(1), String(bytes))
                "media" -> Reply(200, File(dir, "tiny.mp4").readBytes(), "video/mp4")
                else -> null
            } ?: json(404, mapOf("error" to "not found"))
        } catch (e: Exception) {
            json(500, mapOf("error" to e.toString()))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        val empty = reply.code == 204 || ex.requestMethod == "HEAD"
        if (ex.requestMethod == "HEAD") ex.responseHeaders.set("Content-Length", reply.body.size.toString())
        ex.sendResponseHeaders(reply.code, if (empty) -1 else reply.body.size.toLong())
        if (!empty) {
            val part = if (reply.pace > 0) 8192 else reply.body.size.coerceAtLeast(1)
            for (at in reply.body.indices step part) {
                if (at > 0) Thread.sleep(reply.pace)
                ex.responseBody.write(reply.body, at, minOf(part, reply.body.size - at))
                ex.responseBody.flush()
            }
        }
        ex.close()
    }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun json(code: Int, value: Any) = Reply(code, gson.toJson(value).toByteArray())
    private fun ok(value: Any) = json(200, value)
    private fun html(body: String) = Reply(200, "<!DOCTYPE html><html><body>$body</body></html>".toByteArray(), "text/html")

    // ── Catalogue ──

    private fun kind(type: String) = if (type == "movies" || type == "movie") "movie" else "tv"
    private fun titles(type: String?) = catalog.titles.filter { type == null || it.type == kind(type) }
    private fun find(type: String, id: String?) = titles(type).firstOrNull { it.id.toString() == id }
    private fun episodeExists(t: Title, s: Int?, e: Int?) =
        if (t.type == "movie") s == null && e == null || s == 0 else s != null && e != null && (t.seasons.orEmpty().getOrNull(s - 1)?.episodes?.size ?: 0) >= e && e > 0

    /** The title's stream entries of one service for a film, or for one episode that exists. */
    private fun streams(t: Title, service: String, s: Int?, e: Int?) =
        if (episodeExists(t, s, e)) t.streams.filter { it.service == service } else emptyList()

    private fun episodeTag(t: Title, s: Int?, e: Int?) = if (t.type == "tv") "-s${s}e$e" else ""
    private fun media(t: Title, s: Int?, e: Int?, st: Stream) =
        "$base/media/${t.type}-${t.id}${episodeTag(t, s, e)}-${st.service}-${st.quality.lowercase()}.mp4"
    private fun hasGatekeeperStreams(t: Title) = t.streams.any { it.service == "gatekeeper" }
    private fun images(t: Title) = mapOf("poster_path" to "/${t.id}-poster.png", "backdrop_path" to "/${t.id}-backdrop.png")

    private fun summary(t: Title): Map<String, Any?> {
        val tv = t.type == "tv"
        return mapOf("id" to t.id, (if (tv) "name" else "title") to t.title, (if (tv) "original_name" else "original_title") to t.title,
            "overview" to t.overview, "vote_average" to t.rating, "popularity" to t.popularity,
            (if (tv) "first_air_date" else "release_date") to t.date, "genre_ids" to t.genres, "media_type" to t.type,
            "original_language" to "en") + images(t)
    }

    private fun page(list: List<Title>, q: Map<String, String>, row: (Title) -> Map<String, Any?> = ::summary): Reply {
        val n = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = catalog.pageSize
        return ok(mapOf("page" to n, "results" to list.drop((n - 1) * size).take(size).map(row),
            "total_pages" to maxOf(1, (list.size + size - 1) / size), "total_results" to list.size))
    }

    private fun search(query: String?): List<Title> {
        val words = query.orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return catalog.titles.filter { t -> words.all { w -> t.title.lowercase().split(Regex("\\W+")).any { it.startsWith(w) } } }
            .sortedByDescending { it.popularity }
    }

    private fun cast(t: Title) = t.cast.mapIndexed { i, c ->
        mapOf("id" to t.id * 100 + i, "name" to c.name, "character" to c.character, "profile_path" to "/${t.id}-cast-$i.png", "order" to i)
    }

    // ── TMDB ──

    private fun tmdbError(code: Int, status: Int, message: String) =
        json(code, mapOf("status_code" to status, "status_message" to message, "success" to false))

    private fun tmdb(s: List<String>, q: Map<String, String>): Reply? {
        // Any non-blank api_key is accepted, unlike TMDB, which answers 401 with status code 7 to
        // a key it did not issue; here only a missing or blank key gets that reply.
        if (q["api_key"].isNullOrBlank()) return tmdbError(401, 7, "Invalid API key: You must be granted a valid key.")
        val notFound = tmdbError(404, 34, "The resource you requested could not be found.")
        // The day and week trending windows give the same list, and search/multi returns only
        // films and series, unlike TMDB, where the two windows differ and a multi search also
        // returns people.
        when (s.joinToString("/")) {
            "discover/tv" -> {
                // Only with_networks filters, and the order is always most popular first, unlike
                // TMDB, which applies its other discover filters and sort_by.
                val ids = q["with_networks"].orEmpty().split('|', ',').mapNotNull { it.trim().toIntOrNull() }
                return page(titles("tv").filter { t -> t.networks.orEmpty().any { it in ids } }.sortedByDescending { it.popularity }, q)
            }
            "trending/movie/week", "trending/movie/day" -> return page(titles("movie").sortedByDescending { it.popularity }, q)
            "search/multi" -> return page(search(q["query"]), q)
        }
        val t = find(s[0], s.getOrNull(1)) ?: return notFound
        val genres = t.genres.map { mapOf("id" to it, "name" to catalog.genres[it.toString()]) }
        return when (s.getOrNull(2)) {
            // A film's runtime is 90 plus its id modulo 40 (9001 gives 91), unlike TMDB, which
            // reports each film's own runtime.
            null -> ok(summary(t) + mapOf("genres" to genres, "imdb_id" to t.imdb, "status" to "Released") + if (t.type == "movie")
                mapOf("runtime" to 90 + t.id % 40, "credits" to mapOf("cast" to cast(t)))
            else mapOf("number_of_seasons" to t.seasons.orEmpty().size, "networks" to t.networks.orEmpty().map { mapOf("id" to it, "name" to catalog.networks[it.toString()]) },
                "seasons" to t.seasons.orEmpty().mapIndexed { i, season ->
                    mapOf("season_number" to i + 1, "name" to "Season ${i + 1}", "episode_count" to season.episodes.size,
                        "air_date" to airDate(t, i + 1, 1), "poster_path" to "/${t.id}-s${i + 1}.png")
                }))
            "videos" -> ok(mapOf("id" to t.id, "results" to t.trailers.map {
                mapOf("key" to it, "name" to "${t.title} Official Trailer", "site" to "YouTube", "type" to "Trailer")
            }))
            "credits" -> ok(mapOf("id" to t.id, "cast" to cast(t)))
            "external_ids" -> ok(mapOf("id" to t.id, "imdb_id" to t.imdb))
            "season" -> {
                val n = s.getOrNull(3)?.toIntOrNull() ?: 0
                val season = t.seasons.orEmpty().getOrNull(n - 1) ?: return notFound
                // Every episode gets a runtime of 45, unlike TMDB, which reports each episode's
                // own.
                ok(mapOf("season_number" to n, "name" to "Season $n", "air_date" to airDate(t, n, 1),
                    "episodes" to season.episodes.mapIndexed { i, e ->
                        mapOf("episode_number" to i + 1, "season_number" to n, "name" to e.name, "overview" to e.overview,
                            "air_date" to airDate(t, n, i + 1), "runtime" to 45, "still_path" to "/${t.id}-s${n}e${i + 1}.png")
                    }))
            }
            else -> notFound
        }
    }

    private fun airDate(t: Title, season: Int, episode: Int) =
        LocalDate.parse(t.date).plusYears(season - 1L).plusWeeks(episode - 1L).toString()

    /** A solid PNG, sized from TMDB's size segment (w342 posters, w1280 backdrops, w185 profiles), coloured by name. */
    private fun image(name: String, size: String): Reply {
        // Every image here is a solid colour, unlike TMDB's image host, which serves the title's
        // own artwork; a size segment without a number after w gives width 500, and a w342 poster
        // comes out 342 by 513.
        val w = size.removePrefix("w").toIntOrNull()?.coerceIn(1, 1280) ?: 500
        val h = if (name.contains("backdrop") || name.contains(Regex("s\\d+e"))) w * 9 / 16 else w * 3 / 2
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(0x404040 or (name.hashCode() and 0x7f7f7f)); fillRect(0, 0, w, h); dispose() }
        return Reply(200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
    }

    // ── Gatekeeper ──

    private fun gatekeeper(s: List<String>, q: Map<String, String>, body: String): Reply? {
        return when {
            s[0] == "verified" -> ok(catalog.titles.filter { it.verified }.map { it.id })
            s[0] == "search" -> page(search(q["query"]), q) { summary(it) + mapOf("isPlayable" to hasGatekeeperStreams(it)) }
            s[0] == "streams" && s.getOrNull(1) == "check" -> {
                val ids = JsonParser.parseString(body).asJsonArray.map { it.asInt }
                ok(mapOf("statuses" to ids.associateWith { id -> find(q["type"] ?: "movie", id.toString())?.let { hasGatekeeperStreams(it) } ?: false }))
            }
            s[0] == "streams" && s.size == 3 -> {
                val t = find(s[1], s[2]) ?: return json(404, mapOf("streams" to emptyList<Any>()))
                val se = q["season"]?.toIntOrNull() to q["episode"]?.toIntOrNull()
                ok(mapOf("streams" to streams(t, "gatekeeper", se.first, se.second).map {
                    mapOf("url" to media(t, se.first, se.second, it), "quality" to it.quality, "provider" to it.provider,
                        "name" to it.name, "title" to it.title, "headers" to mapOf("Referer" to "$base/gatekeeper/"))
                }))
            }
            s.size >= 2 -> {
                val list = titles(s[0]).filter { hasGatekeeperStreams(it) }
                val sorted = when (s[1]) {
                    "genre" -> list.filter { s.getOrNull(2)?.toIntOrNull() in it.genres }.sortedByDescending { it.popularity }
                    "now_playing", "airing_today" -> list.sortedByDescending { it.date }
                    "top_rated" -> list.sortedByDescending { it.rating }
                    "popular", "trending" -> list.sortedByDescending { it.popularity }
                    else -> return null
                }
                page(sorted, q) { summary(it) + mapOf("isPlayable" to true) }
            }
            else -> null
        }
    }

    // ── Custom scraper ──

    private fun scraper(s: List<String>): Reply {
        val t = find(s[0], s.getOrNull(1)) ?: return json(404, mapOf("success" to false, "streams" to emptyList<Any>()))
        val season = s.getOrNull(2)?.toIntOrNull()
        val episode = s.getOrNull(3)?.toIntOrNull()
        return ok(mapOf("success" to true, "streams" to streams(t, "scraper", season, episode).map {
            mapOf("url" to media(t, season, episode, it), "quality" to it.quality, "provider" to it.provider, "name" to it.name,
                "title" to it.title, "headers" to mapOf("Referer" to "$base/scraper/"))
        }))
    }

    // ── Torrentio and Real-Debrid ──

    private fun hash(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The torrents of one film or episode: info hash, release name and the media they unpack to. */
    private fun torrentsOf(t: Title, s: Int?, e: Int?) = streams(t, "torrentio", s, e).mapIndexed { k, st ->
        val tag = if (t.type == "tv") ".S%02dE%02d".format(s, e) else ""
        val name = "${t.title.replace(' ', '.')}.${t.date.take(4)}$tag.${st.quality}.${st.title ?: "WEB-DL.x264"}"
        Torrent(hash("${t.id}:$s:$e:$k"), name, media(t, s, e, st), st.quality)
    }

    private fun allTorrents() = catalog.titles.flatMap { t ->
        if (t.type == "movie") torrentsOf(t, null, null)
        else t.seasons.orEmpty().flatMapIndexed { i, season -> (1..season.episodes.size).flatMap { torrentsOf(t, i + 1, it) } }
    }

    private fun torrentio(s: List<String>): Reply {
        // "stream/{movie|series}/{imdb}[:{season}:{episode}].json" or "{options}/{imdb}/{movie | tv/S01E02}"
        val (imdb, season, episode) = if (s[0] == "stream") {
            val p = s.getOrNull(2).orEmpty().removeSuffix(".json").split(':')
            Triple(p[0], p.getOrNull(1)?.toIntOrNull(), p.getOrNull(2)?.toIntOrNull())
        } else {
            val m = Regex("S(\\d+)E(\\d+)").find(s.getOrNull(3).orEmpty())
            Triple(s.getOrNull(1).orEmpty(), m?.groupValues?.get(1)?.toInt(), m?.groupValues?.get(2)?.toInt())
        }
        val t = catalog.titles.firstOrNull { it.imdb == imdb } ?: return ok(mapOf("streams" to emptyList<Any>()))
        return ok(mapOf("streams" to torrentsOf(t, season, episode).mapIndexed { k, it ->
            mapOf("name" to "Torrentio\n${it.quality}", "title" to it.filename, "infoHash" to it.hash, "fileIdx" to k,
                "behaviorHints" to mapOf("bingeGroup" to "torrentio|$imdb", "fileIndex" to k, "filename" to "${it.filename}.mp4"))
        }))
    }

    private fun rdError(code: Int, error: String, errorCode: Int) = json(code, mapOf("error" to error, "error_code" to errorCode))

    private fun realDebrid(s: List<String>, q: Map<String, String>, auth: String?): Reply? {
        val path = s.joinToString("/")
        // Opening the page grants every pending code, or only the one named by code, with no
        // sign-in, unlike Real-Debrid, where a signed-in user must enter the code shown.
        if (path == "device") {
            val granted = devices.values.filter { !it.granted && (q["code"] == null || q["code"] == it.userCode) }
            granted.forEach { it.granted = true }
            return html("<h1>Real-Debrid</h1><p>Device authorized: ${granted.joinToString { it.userCode }}</p>")
        }
        if (s[0] == "oauth") return oauth(path.removePrefix("oauth/v2/"), q)
        // A token stays valid for the whole run even though its reply says it expires in 3600 s,
        // unlike Real-Debrid, which refuses an expired access token.
        if (auth.orEmpty().removePrefix("Bearer ").trim() !in tokens) return rdError(401, "bad_token", 8)
        val unknown = rdError(404, "unknown_ressource", 7)
        val id = s.last()
        return when {
            path == "rest/1.0/torrents/addMagnet" -> {
                val h = Regex("btih:([0-9a-fA-F]{40})").find(q["magnet"].orEmpty())?.groupValues?.get(1)?.lowercase()
                val found = allTorrents().firstOrNull { it.hash == h } ?: return rdError(400, "magnet_invalid", 29)
                val tid = "RD${counter.incrementAndGet()}"
                torrents[tid] = Torrent(found.hash, found.filename, found.media, found.quality)
                json(201, mapOf("id" to tid, "uri" to "$base/realdebrid/rest/1.0/torrents/info/$tid"))
            }
            path.startsWith("rest/1.0/torrents/selectFiles/") -> torrents[id]?.let { it.selected = true; Reply(204, ByteArray(0)) } ?: unknown
            path.startsWith("rest/1.0/torrents/info/") -> torrents[id]?.let { ok(info(id, it)) } ?: unknown
            path == "rest/1.0/unrestrict/torrent" -> torrents[q["torrent_id"]]?.let { ok(info(q["torrent_id"]!!, it)) } ?: unknown
            path == "rest/1.0/unrestrict/link" -> {
                val tid = q["link"].orEmpty().substringAfterLast("/d/")
                val t = torrents[tid]?.takeIf { it.selected && q["link"] == "$base/realdebrid/d/$tid" } ?: return rdError(503, "unavailable_file", 19)
                ok(mapOf("id" to tid, "filename" to "${t.filename}.mp4", "mimeType" to "video/mp4", "host" to "real-debrid.com",
                    "link" to q["link"], "download" to t.media, "streamable" to 1))
            }
            else -> null
        }
    }

    /**
     * The status goes straight from waiting_files_selection to downloaded once files are selected,
     * with no queued or downloading stage, unlike Real-Debrid, where a torrent that is not already
     * cached must download first.
     */
    private fun info(id: String, t: Torrent) = mapOf("id" to id, "filename" to t.filename, "hash" to t.hash,
        "status" to if (t.selected) "downloaded" else "waiting_files_selection",
        "files" to listOf(mapOf("id" to 1, "path" to "/${t.filename}.mp4", "selected" to if (t.selected) 1 else 0)),
        "links" to if (t.selected) listOf("$base/realdebrid/d/$id") else emptyList())

    private fun oauth(path: String, q: Map<String, String>): Reply? = when (path) {
        "device/code" -> {
            val code = hash("device:${counter.incrementAndGet()}:${System.nanoTime()}")
            val device = Device(code.take(8).uppercase())
            devices[code] = device
            ok(mapOf("device_code" to code, "user_code" to device.userCode, "interval" to catalog.realDebrid.interval,
                "expires_in" to catalog.realDebrid.expiresIn, "verification_url" to "$base/realdebrid/device",
                "direct_verification_url" to "$base/realdebrid/device?code=${device.userCode}"))
        }
        "device/credentials" -> {
            val device = devices[q["code"]]
            when {
                device == null -> rdError(400, "invalid_device_code", 2)
                !device.granted -> rdError(403, "authorization_pending", 9)
                else -> ok(mapOf("client_id" to "stand-in-${q["code"]!!.take(8)}",
                    "client_secret" to (device.secret ?: hash("secret:${q["code"]}").also { device.secret = it })))
            }
        }
        "token" -> {
            val device = devices[q["code"]]
            if (device?.secret == null || device.secret != q["client_secret"]) rdError(400, "invalid_grant", 4)
            else {
                val token = hash("token:${q["code"]}:${counter.incrementAndGet()}")
                tokens += token
                ok(mapOf("access_token" to token, "refresh_token" to hash("refresh:$token"), "expires_in" to 3600, "token_type" to "Bearer"))
            }
        }
        else -> null
    }

    // ── vidsrc ──

    /** The vidsrc servers of a film or episode, each with its id ("{id}-{season}-{episode}-{index}"). */
    private fun servers(type: String, s: List<String>): List<Pair<String, Stream>>? {
        val t = find(type, s.getOrNull(0)) ?: return null
        val season = s.getOrNull(1)?.toIntOrNull()
        val episode = s.getOrNull(2)?.toIntOrNull()
        return t.streams.withIndex().filter { it.value.service == "vidsrc" && episodeExists(t, season, episode) }
            .map { "${t.id}-${season ?: 0}-${episode ?: 0}-${it.index}" to it.value }
    }

    /** The media link behind a server id. */
    private fun serverMedia(sid: String): Pair<String, Stream>? {
        val (id, season, episode, k) = sid.split('-').map { it.toIntOrNull() ?: return null }.takeIf { it.size == 4 } ?: return null
        val t = catalog.titles.firstOrNull { it.id == id } ?: return null
        val st = t.streams.getOrNull(k)?.takeIf { it.service == "vidsrc" } ?: return null
        return media(t, season.takeIf { t.type == "tv" }, episode.takeIf { t.type == "tv" }, st) to st
    }

    private fun vidsrc(s: List<String>): Reply? = when {
        s[0] == "embed" -> servers(s[1], s.drop(2))?.let { list ->
            html(list.joinToString("") { (sid, st) ->
                if (st.via == "iframe") "<iframe src=\"$base/vidsrc/player/$sid\"></iframe>"
                else "<li class=\"server\" data-id=\"$sid\">${st.provider}</li>"
            })
        }
        s.take(2) == listOf("ajax", "embed") && s.getOrNull(2) in listOf("movie", "tv") ->
            servers(s[2], s.drop(3))?.let { list -> ok(mapOf("status" to 200, "result" to list.filter { it.second.via != "iframe" }.map { mapOf("id" to it.first) })) }
        s.take(3) == listOf("ajax", "embed", "episode") -> serverMedia(s[3])?.let { (_, st) ->
            ok(mapOf("status" to 200, "result" to listOf(mapOf("id" to s[3], "title" to "${st.provider} ${st.quality}"))))
        }
        s.take(3) == listOf("ajax", "embed", "source") -> serverMedia(s[3])?.let { (url, _) ->
            ok(mapOf("status" to 200, "result" to Base64.getEncoder().encodeToString(url.toByteArray())))
        }
        s[0] == "player" -> serverMedia(s[1])?.let { (url, _) ->
            html("<video controls><source src=\"$url\" type=\"video/mp4\"></video><script>var player = { file: \"$url\" };</script>")
        }
        else -> null
    }

    // ── Update and analytics ──

    private fun update(s: List<String>): Reply? {
        val u = catalog.releases.first { it.versionCode == latestVersionCode }
        return when (s.firstOrNull()) {
            "latest" -> ok(mapOf("versionCode" to u.versionCode, "versionName" to u.versionName, "releaseNotes" to u.releaseNotes,
                "apkUrl" to "$base/update/app-${u.versionCode}.apk", "apkSize" to u.apkSize))
            else -> if (s.firstOrNull() == "app-${u.versionCode}.apk") {
                val out = ByteArrayOutputStream()
                ZipOutputStream(out).use { zip ->
                    // A fixed entry time, so that every download of a release is the same bytes.
                    zip.putNextEntry(ZipEntry("stand-in/version.txt").apply { time = RELEASE_TIME })
                    zip.write("${u.versionName} (${u.versionCode})\n".toByteArray())
                    zip.putNextEntry(ZipEntry("stand-in/padding.bin").apply { time = RELEASE_TIME; method = ZipEntry.STORED; size = u.apkSize.toLong(); crc = crc(u.apkSize) })
                    zip.write(ByteArray(u.apkSize))
                }
                // At 32 KB/s, so that the app's download progress shows for a while.
                Reply(200, out.toByteArray(), "application/vnd.android.package-archive", pace = 250)
            } else null
        }
    }

    private fun crc(size: Int) = java.util.zip.CRC32().apply { update(ByteArray(size)) }.value

    /** PostHog's endpoints: /batch/ (and /capture/, /e/) carry events, which are recorded and printed; /decide/ and /flags/ answer no flags. */
    private fun analytics(s: List<String>, body: String): Reply {
        // Feature flags are always empty here, unlike PostHog, which answers with the flags set up
        // for the project.
        if (s.firstOrNull() in listOf("decide", "flags")) return ok(mapOf("featureFlags" to emptyMap<String, Any>(), "featureFlagPayloads" to emptyMap<String, Any>()))
        if (body.isNotBlank()) {
            val root = JsonParser.parseString(body)
            val batch = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("batch") ?: listOf(root)
            for (e in batch) {
                events += e.asJsonObject
                println("analytics: ${e.asJsonObject.get("event")?.asString} ${e.asJsonObject.get("properties") ?: "{}"}")
            }
        }
        return ok(mapOf("status" to 1))
    }
}
