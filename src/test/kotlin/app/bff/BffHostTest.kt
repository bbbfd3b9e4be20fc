/*
 * Checks that setting the bff.url system property reroutes requests for the back-end host to a
 * local HttpServer, keeping path and query. It also checks that BffHost.redirect leaves other
 * hosts' URLs unchanged, and leaves the back-end host's URL unchanged while the property is unset.
 * The server binds to a free port, and tearDown clears the property and stops the server so later
 * tests see neither.
 */
package app.bff

import app.network.HttpClientProvider
import com.sun.net.httpserver.HttpServer
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress

/** The one setting (system property bff.url) sends the back-end calls to a local server. */
class BffHostTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port once
     * the server has started.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun tearDown() {
        System.clearProperty("bff.url")
        server.stop(0)
    }

    @Test
    fun backEndCallsGoToTheConfiguredServerWithPathAndQueryKept() {
        var seen: String? = null
        // The handler records the raw request URI so the path and query can be compared after the
        // request has been rerouted.
        server.createContext("/") { exchange ->
            seen = exchange.requestURI.toString()
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The property is set only after start so that it names the port actually bound.
        System.setProperty("bff.url", "http://127.0.0.1:${server.address.port}")

        // The URL uses https and the default back-end host; seen gets set only if the client sends
        // this request to the local server instead.
        val url = "https://${BffHostProviderImpl().host()}/capi/articleMap?articleId=1&siteName=s"
        HttpClientProvider.client().newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(200, it.code)
        }

        assertEquals("/capi/articleMap?articleId=1&siteName=s", seen)
    }

    @Test
    fun otherHostsAndAnUnsetSettingLeaveTheRequestAlone() {
        // bff.url is not set at this point, so even the back-end host keeps its URL.
        val backEnd = Request.Builder().url("https://${BffHost.defaultHost}/menu").build()
        assertEquals(backEnd.url, BffHost.redirect(backEnd).url)

        // With the property set, a host other than the back end still keeps its URL.
        System.setProperty("bff.url", "http://127.0.0.1:1")
        val other = Request.Builder().url("https://api.spreaker.com/v2/shows/1").build()
        assertEquals(other.url, BffHost.redirect(other).url)
    }
}
