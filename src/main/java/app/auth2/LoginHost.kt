package app.auth2

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * The one setting that points the sign-in server at another server: the system property "login.url"
 * (e.g. "http://127.0.0.1:8089" for the local stand-in). Unset, requests go to [DEFAULT_HOST].
 */
object LoginHost {
    const val DEFAULT_HOST = "login.examplemedia.example"

    fun redirect(request: Request): Request {
        val target = System.getProperty("login.url")?.toHttpUrlOrNull() ?: return request
        if (request.url.host != DEFAULT_HOST) return request
        val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        return request.newBuilder().url(url).build()
    }
}
