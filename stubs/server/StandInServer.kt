// Stand-in for the app's back end (the BFF host: front pages, articles, search, reading lists,
// access, gifts, stored documents), for the podcast API (Spreaker v2 shows and episodes) and for the
// sign-in server (OpenID Connect discovery, an authorization page that signs nobody in). One
// local HTTP server on 127.0.0.1 that computes each answer from the data files beside this source
// (stubs/server/*.json, documents/**). Access answers are
// always unpaid and gift calls are refused (401). Started by the tests that need it and by the
// start launcher; the system properties "bff.url", "podcast.url" and "login.url" point the app's hosts at it.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object StandInServer {
    /** The data folder; the system property "standin.data" overrides the source folder. */
    val dataDir: File get() = File(System.getProperty("standin.data") ?: "stubs/server").absoluteFile

    private var server: HttpServer? = null
    private var threads: ExecutorService? = null

    /** Base URL of the running server, e.g. "http://127.0.0.1:43117"; null when stopped. */
    var baseUrl: String? = null
        private set

    /** Starts the server (once) on [port] (0 = a free port) and returns its base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        baseUrl?.let { return it }
        val data = Content(dataDir)
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> exchange.use { handle(it, data) } }
        http.start()
        server = http
        threads = pool
        return "http://127.0.0.1:${http.address.port}".also { baseUrl = it }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        threads?.shutdownNow()
        server = null
        threads = null
        baseUrl = null
    }

    private class Answer(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8", val location: String? = null) {
        constructor(code: Int, json: JsonElement) : this(code, json.toString().toByteArray())
        constructor(code: Int, text: String) : this(code, text.toByteArray(), "text/plain; charset=utf-8")
    }

    private fun handle(exchange: HttpExchange, data: Content) {
        val answer = try {
            val path = exchange.requestURI.path.trimEnd('/')
            val query = parseQuery(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            route(exchange.requestMethod, path, query, body, exchange.requestHeaders.getFirst("accessToken"), data)
        } catch (e: Exception) {
            Answer(500, e.toString())
        }
        exchange.responseHeaders.add("Content-Type", answer.type)
        answer.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.sendResponseHeaders(answer.code, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        if (answer.body.isNotEmpty()) exchange.responseBody.write(answer.body)
    }

    /** [body] carries the access token of the reading-list changes, [accessToken] that of the list read. */
    private fun route(method: String, path: String, query: Map<String, List<String>>, body: String, accessToken: String?, data: Content): Answer {
        val segments = path.split('/').filter { it.isNotEmpty() }
        fun one(name: String) = query[name]?.firstOrNull()
        return when {
            // The back end (BFF).
            method == "GET" && path == "/frontpageMap" -> Answer(200, data.frontpageMap(query["frontpageId"].orEmpty()))
            method == "GET" && path == "/capi/articleMap" -> Answer(200, data.articleMap(query["articleId"].orEmpty()))
            method == "GET" && path == "/search" -> Answer(200, data.search(one("q"), one("next")))
            // The reading list of the user the token names: 401 without a token.
            segments.firstOrNull() == "readingListEntry" && segments.size == 2 -> when {
                body.isBlank() -> Answer(401)
                method == "PUT" -> Answer(200, data.readingList(body).containsKey(data.articleId(segments[1])).toString())
                method == "POST" -> data.articleId(segments[1])?.takeIf { data.exists(it) }?.let { id ->
                    data.readingList(body).putIfAbsent(id, System.currentTimeMillis()); Answer(200, "true")
                } ?: Answer(404)
                method == "DELETE" -> { data.readingList(body).remove(data.articleId(segments[1])); Answer(200, "false") }
                else -> Answer(405)
            }
            path == "/readingList" && method == "DELETE" ->
                if (body.isBlank()) Answer(401) else { data.readingList(body).clear(); Answer(200) }
            path == "/readingList" && method == "GET" ->
                if (accessToken.isNullOrBlank()) Answer(401)
                else Answer(200, data.readingListPage(accessToken, one("offset")?.toIntOrNull() ?: 0))
            path == "/gift" && (method == "PUT" || method == "POST") -> Answer(401) // unpaid: no gifts
            method == "POST" && path == "/accessManagement/userAccessData" -> Answer(200, unpaidAccess())
            method == "DELETE" && segments.size == 3 && path.startsWith("/accessManagement/userSession/") -> {
                endedSessions.add(segments[2]); Answer(204)
            }
            // The sign-in server (OpenID Connect, one realm per path): it signs nobody in.
            segments.size >= 3 && segments[0] == "auth" && segments[1] == "realms" -> signIn(method, segments, query)
            // The podcast API.
            method == "GET" && segments.size == 3 && segments[0] == "v2" && segments[1] == "shows" ->
                data.show(segments[2])?.let { Answer(200, it) } ?: Answer(404, spreakerError(404))
            method == "GET" && segments.size == 4 && segments[0] == "v2" && segments[1] == "shows" && segments[3] == "episodes" ->
                data.showEpisodes(segments[2], one("offset")?.toIntOrNull() ?: 0, one("limit")?.toIntOrNull() ?: 50, baseUrl)
                    ?.let { Answer(200, it) } ?: Answer(404, spreakerError(404))
            method == "GET" && segments.size == 3 && segments[0] == "v2" && segments[1] == "episodes" ->
                data.episode(segments[2], baseUrl)?.let { Answer(200, it) } ?: Answer(404, spreakerError(404))
            // Pictures named in the content: a plain one-colour image per name.
            method == "GET" && segments.size == 2 && segments[0] == "images" -> Answer(200, picture(segments[1]), "image/png")
            // Episode audio: silence as long as the episode (its duration in the data).
            method == "GET" && segments.size == 2 && segments[0] == "audio" ->
                data.audioSeconds(segments[1].substringBefore('.'))?.let { Answer(200, silence(it), "audio/wav") } ?: Answer(404)
            // Stored documents (menu, articleTemplate, jobAds, ...): the data file of that name.
            method == "GET" -> data.document(path)?.let { Answer(200, it) } ?: Answer(404)
            else -> Answer(405)
        }
    }

    /** The device sessions the app ended (DELETE userSession/<id>), oldest first. */
    val endedSessions: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /**
     * The sign-in server of realm segments[2]: its discovery document names its own endpoints; the
     * authorization endpoint sends the browser back to the app's redirect URI with access_denied (and
     * the request's state); the token endpoint knows no grant (invalid_grant); logout answers 200.
     */
    private fun signIn(method: String, segments: List<String>, query: Map<String, List<String>>): Answer {
        val realm = "$baseUrl/auth/realms/${segments[2]}"
        val action = segments.drop(3).joinToString("/")
        return when {
            method == "GET" && action == ".well-known/openid-configuration" -> Answer(200, buildJsonObject {
                put("issuer", realm)
                put("authorization_endpoint", "$realm/protocol/openid-connect/auth")
                put("token_endpoint", "$realm/protocol/openid-connect/token")
                put("end_session_endpoint", "$realm/protocol/openid-connect/logout")
                // This server answers 404 at that certs path, unlike an OpenID provider, which
                // serves its signing keys at jwks_uri.
                put("jwks_uri", "$realm/protocol/openid-connect/certs")
                put("response_types_supported", buildJsonArray { add(JsonPrimitive("code")) })
                put("subject_types_supported", buildJsonArray { add(JsonPrimitive("public")) })
                put("id_token_signing_alg_values_supported", buildJsonArray { add(JsonPrimitive("RS256")) })
            })
            method == "GET" && action == "protocol/openid-connect/auth" -> {
                val redirect = query["redirect_uri"]?.firstOrNull() ?: return Answer(400, "no redirect_uri")
                val state = query["state"]?.firstOrNull()?.let { "&state=" + java.net.URLEncoder.encode(it, "UTF-8") }.orEmpty()
                Answer(302, ByteArray(0), location = "$redirect?error=access_denied$state")
            }
            method == "POST" && action == "protocol/openid-connect/token" ->
                Answer(400, buildJsonObject { put("error", "invalid_grant") })
            method == "GET" && action == "protocol/openid-connect/logout" -> Answer(200)
            else -> Answer(404)
        }
    }

    /** The access answer for anyone: no access of any kind, no device limit, no user info. */
    private fun unpaidAccess(): JsonObject = buildJsonObject {
        put("logOutTheUser", false)
        put("userAccess", buildJsonObject {
            listOf("hasAccess", "hasAdFreeAccess", "hasIPAccess", "hasJPLokalAccess", "hasGiftAccess", "hasReadingListAccess")
                .forEach { put(it, false) }
            put("userSession", buildJsonObject {
                put("hasDeviceLimitBeenReached", false)
                put("userSessionId", JsonNull)
            })
        })
        put("userInfo", JsonNull)
    }

    private fun spreakerError(code: Int) = buildJsonObject {
        put("response", buildJsonObject { put("error", buildJsonObject { put("code", code); put("messages", buildJsonArray { }) }) })
    }

    /** A 320x180 PNG in one colour taken from the name, light enough for dark text over it. */
    private fun picture(name: String): ByteArray {
        val hue = (name.hashCode() and 0xFFFF) / 65535f
        val image = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor(hue, 0.35f, 0.9f)
        graphics.fillRect(0, 0, image.width, image.height)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A WAV file (8 kHz, 8 bit, mono) of [seconds] of silence. */
    private fun silence(seconds: Int): ByteArray {
        val samples = 8000 * seconds
        val out = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray())
        out.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        out.put("data".toByteArray()).putInt(samples)
        repeat(samples) { out.put(0x80.toByte()) }
        return out.array()
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }.groupBy({ it.first }, { it.second })

    private const val READING_LIST_PAGE = 10
    private const val SEARCH_PAGE = 4

    /** The data files, and the answers computed from them. */
    class Content(dir: File) {
        private val documents = File(dir, "documents")
        private val articles: List<JsonObject> = read(File(dir, "articles.json")).jsonArray.map { it.jsonObject }
        private val byId: Map<String, JsonObject> = articles.associateBy { it.int("id").toString() }
        private val frontpages: JsonObject = read(File(dir, "frontpages.json")).jsonObject
        private val podcasts: JsonObject = read(File(dir, "podcasts.json")).jsonObject
        private val shows: List<JsonObject> = podcasts.getValue("shows").jsonArray.map { it.jsonObject }
        private val episodes: List<JsonObject> = podcasts.getValue("episodes").jsonArray.map { it.jsonObject }
        /** The ids every user's reading list starts with (readingList.json), saved a minute apart, newest first. */
        private val readingListStart: List<String> = read(File(dir, "readingList.json")).jsonArray.map { it.jsonPrimitive.content }
        private val readingLists = HashMap<String, MutableMap<String, Long>>()

        private fun read(file: File): JsonElement = Json.parseToJsonElement(file.readText())

        /** Newest first, by publishData.publishedTime. */
        private val newestFirst: List<JsonObject> = articles.sortedByDescending { published(it) }

        /** {"<frontpageId>": Frontpage} for the asked ids that have a page; unknown ids are left out. */
        fun frontpageMap(ids: List<String>): JsonObject = buildJsonObject {
            ids.distinct().forEach { id -> frontpages[id]?.jsonObject?.let { put(id, frontpage(it)) } }
        }

        private fun frontpage(page: JsonObject) = buildJsonObject {
            put("title", page["title"] ?: JsonNull)
            put("metadata", page["metadata"] ?: buildJsonObject {
                put("color", JsonNull); put("trackingId", JsonNull); put("frontpageBackgroundColor", JsonNull)
            })
            put("zones", buildJsonArray {
                page.getValue("zones").jsonArray.forEach { zone -> add(zone(zone.jsonObject)) }
            })
        }

        /**
         * A zone's articles come from one rule of its data: "articles" (ids in that order), "latest"
         * (the N newest) or "section" (every article of that home section, newest first).
         */
        private fun zone(zone: JsonObject): JsonObject {
            val picked = when {
                "articles" in zone -> zone.getValue("articles").jsonArray.mapNotNull { byId[it.jsonPrimitive.content] }
                "latest" in zone -> newestFirst.take(zone.int("latest"))
                "section" in zone -> newestFirst.filter { it.int("homeSectionId") == zone.int("section") }
                else -> emptyList()
            }
            return buildJsonObject {
                put("articles", JsonArray(picked.map(::frapiArticle)))
                for (key in listOf("banners", "identifier", "layout", "title", "tracking", "metadata")) put(key, zone[key] ?: JsonNull)
            }
        }

        /** An article as the front pages list it (FRAPIArticle; epoch in seconds), derived from the full article. */
        fun frapiArticle(article: JsonObject): JsonObject {
            val primary = article["topImages"]?.jsonArray?.map { it.jsonObject }
                ?.firstOrNull { it.bool("primary") == true }
            return buildJsonObject {
                put("byline", ((article["publishData"] as? JsonObject)?.get("authors") as? JsonArray)
                    ?.mapNotNull { (it as? JsonObject)?.text("fullName") }?.joinToString(", "))
                put("contentType", "article")
                put("epoch", published(article) / 1000)
                put("id", article.int("id"))
                put("kicker", JsonNull)
                put("link", article.text("desktopUrl"))
                put("section", article.text("homeSectionName"))
                put("teaser", article.text("teasers", "frontpage"))
                put("title", article.text("titles", "frontpage"))
                put("image", primary?.let { image ->
                    buildJsonObject {
                        put("caption", image["imageCaption"] ?: JsonNull)
                        put("nativeAppUrls", buildJsonObject {
                            put("small", image.text("small", "url"))
                            put("thumb", image.text("thumb", "url"))
                            put("aspectWidth", 16)
                            put("aspectHeight", 9)
                        })
                    }
                } ?: JsonNull)
                put("markers", buildJsonObject {
                    put("breakingNews", article.bool("breakingNews") == true)
                    put("liveBlog", false)
                    put("contentSourceImpact", false)
                    put("contentSourceFinans", false)
                    put("locked", article.bool("locked") == true)
                })
                put("nativeAppDesign", buildJsonObject { })
            }
        }

        /** {"<articleId>": Article} for the asked ids that exist; ids may be urls or bare numbers. */
        fun articleMap(ids: List<String>): JsonObject = buildJsonObject {
            ids.distinct().forEach { asked -> byId[articleId(asked)]?.let { put(asked, it) } }
        }

        fun articleId(text: String): String? =
            if (text.toLongOrNull() != null) text
            else Regex("""(?:/content/article/|article_)(\d{5,15})""").find(text)?.groupValues?.get(1)

        fun exists(id: String) = id in byId

        /**
         * One search page: the articles whose title or teaser holds every word of the query [q]
         * (any case), newest first, [SEARCH_PAGE] at a time. [next] is the token of a later page, as
         * "next" names it in the page before: "<start>:<query>"; it is null on the last page.
         */
        fun search(q: String?, next: String?): JsonObject {
            val start = next?.substringBefore(':')?.toIntOrNull() ?: 0
            val query = if (next != null) next.substringAfter(':') else q.orEmpty()
            val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val hits = if (words.isEmpty()) emptyList() else newestFirst.filter { article ->
                val text = listOf(article.text("titles", "default"), article.text("titles", "frontpage"),
                    article.text("teasers", "default"), article.text("teasers", "frontpage")).joinToString(" ").lowercase()
                words.all { it in text }
            }
            val page = hits.drop(start).take(SEARCH_PAGE)
            val nextStart = start + page.size
            return buildJsonObject {
                put("numFound", hits.size)
                put("next", if (nextStart < hits.size && page.isNotEmpty()) "$nextStart:$query" else null)
                put("searchDocs", JsonArray(page.map { article ->
                    buildJsonObject {
                        put("articleId", article.int("id").toString())
                        put("title", article.text("titles", "default"))
                        put("teaser", article.text("teasers", "default"))
                        put("homeSectionName", article.text("homeSectionName"))
                        put("publishedTime", article.text("publishData", "publishedTime"))
                        put("url", article.text("desktopUrl"))
                        put("locked", article.bool("locked") == true)
                    }
                }))
            }
        }

        /** The reading list (article id to time saved, epoch ms) of the user [token] names. */
        @Synchronized
        fun readingList(token: String): MutableMap<String, Long> = readingLists.getOrPut(token.trim()) {
            val now = System.currentTimeMillis()
            java.util.Collections.synchronizedMap(LinkedHashMap<String, Long>().apply {
                readingListStart.forEachIndexed { i, id -> put(id, now - 60_000L * (i + 1)) }
            })
        }

        /** ReadingListWithOffset: [READING_LIST_PAGE] entries from [offset], last saved first; offsetNext null on the last page. */
        fun readingListPage(token: String, offset: Int): JsonObject {
            val entries = readingList(token).let { synchronized(it) { it.entries.map { e -> e.key to e.value } } }
                .filter { it.first in byId }.sortedByDescending { it.second }
            val page = entries.drop(offset).take(READING_LIST_PAGE)
            return buildJsonObject {
                put("offsetCurrent", offset)
                put("offsetNext", if (offset + page.size < entries.size) offset + page.size else null)
                put("readingListItems", JsonArray(page.map { (id, saved) ->
                    buildJsonObject {
                        put("frapiArticle", frapiArticle(byId.getValue(id)))
                        put("savedTimeInMillisecondsSinceEpoch", saved)
                    }
                }))
            }
        }

        /** Spreaker GET v2/shows/{id}: {"response":{"show":{...}}}. */
        fun show(id: String): JsonObject? = shows.firstOrNull { it.int("show_id").toString() == id }?.let { show ->
            buildJsonObject { put("response", buildJsonObject { put("show", show) }) }
        }

        /**
         * Spreaker GET v2/shows/{id}/episodes: the show's episodes in its "episodes_sorting" order
         * (newest first unless "oldest"), [limit] from [offset]; next_url names the following page.
         */
        fun showEpisodes(id: String, offset: Int, limit: Int, base: String?): JsonObject? {
            val show = shows.firstOrNull { it.int("show_id").toString() == id } ?: return null
            val all = episodes.filter { it.int("show_id").toString() == id }.sortedBy { it.text("published_at") }
                .let { if (show.text("episodes_sorting") == "oldest") it else it.reversed() }
            val page = all.drop(offset).take(limit)
            val next = offset + page.size
            return buildJsonObject {
                put("response", buildJsonObject {
                    put("items", JsonArray(page.map { episode ->
                        buildJsonObject {
                            for (key in listOf("episode_id", "title", "duration", "image_url", "published_at", "show_id"))
                                put(key, episode[key] ?: JsonNull)
                            put("playback_url", audioUrl(episode, base))
                        }
                    }))
                    put("next_url", if (next < all.size) "$base/v2/shows/$id/episodes?offset=$next&limit=$limit" else null)
                })
            }
        }

        /** The length of an episode's audio in seconds, from its duration (ms) in the data. */
        fun audioSeconds(id: String): Int? = episodes.firstOrNull { it.int("episode_id").toString() == id }?.let { it.int("duration") / 1000 }

        /** The episode's audio as this server serves it (players fetch it directly, past the app's host settings). */
        private fun audioUrl(episode: JsonObject, base: String?): JsonPrimitive =
            JsonPrimitive(episode.text("playback_url")?.let { url -> base?.let { it + java.net.URI(url).path } ?: url })

        /** Spreaker GET v2/episodes/{id}: the episode with its show and the show's author. */
        fun episode(id: String, base: String?): JsonObject? {
            val episode = episodes.firstOrNull { it.int("episode_id").toString() == id } ?: return null
            val show = shows.firstOrNull { it.int("show_id") == episode.int("show_id") }
            val full = JsonObject(episode + mapOf("playback_url" to audioUrl(episode, base)) + buildMap {
                show?.let {
                    put("show", buildJsonObject {
                        for (key in listOf("show_id", "title", "image_url", "image_original_url", "author_id", "explicit"))
                            put(key, it[key] ?: JsonNull)
                    })
                    it["author"]?.let { author -> put("author", author); put("author_id", author.jsonObject["user_id"] ?: JsonNull) }
                    put("site_url", JsonPrimitive("https://podcasts.example/episode/$id"))
                }
            })
            return buildJsonObject { put("response", buildJsonObject { put("episode", full) }) }
        }

        /** The data file documents/<path>.json, or null when there is none. */
        fun document(path: String): JsonElement? {
            val name = path.trim('/')
            if (name.isEmpty() || name.split('/').any { it == ".." || it.startsWith(".") }) return null
            return File(documents, "$name.json").takeIf { it.isFile }?.let(::read)
        }

        private fun published(article: JsonObject): Long = article.text("publishData", "publishedTime")?.let {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(it)?.time
        } ?: 0L
    }
}

private fun JsonObject.text(vararg keys: String): String? {
    var node: JsonElement? = this
    for (key in keys) node = (node as? JsonObject)?.get(key)
    return (node as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
}

private fun JsonObject.int(key: String): Int = (get(key) as? JsonPrimitive)?.intOrNull ?: 0

private fun JsonObject.bool(key: String): Boolean? = (get(key) as? JsonPrimitive)?.booleanOrNull
