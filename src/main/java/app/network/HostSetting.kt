/*
 * Rewrites OkHttp requests for one host so they go to the server named by a system property.
 */
package app.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * A setting that points a host the app calls at another server: the system property [property]
 * (e.g. "http://127.0.0.1:8089" for the local stand-in). Unset, requests go to [defaultHost].
 */
open class HostSetting(val defaultHost: String, private val property: String) {
    fun redirect(request: Request): Request {
        // An unset or unparsable property leaves the request unchanged, and so does a request for
        // any other host.
        val target = System.getProperty(property)?.toHttpUrlOrNull() ?: return request
        if (request.url.host != defaultHost) return request
        val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        return request.newBuilder().url(url).build()
    }
}
