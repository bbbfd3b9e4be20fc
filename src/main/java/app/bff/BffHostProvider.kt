package app.bff

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/** Names the back-end host the content calls are built for. */
interface BffHostProvider {
    fun host(): String
}

class BffHostProviderImpl : BffHostProvider {
    override fun host(): String = BffHost.DEFAULT_HOST
}

/**
 * The one setting that points the back end at another server: the system property "bff.url"
 * (e.g. "http://127.0.0.1:8089" for the local stand-in). Unset, requests go to [DEFAULT_HOST].
 */
object BffHost {
    const val DEFAULT_HOST = "app-bff.aws.publisher.example"

    fun redirect(request: Request): Request {
        val target = System.getProperty("bff.url")?.toHttpUrlOrNull() ?: return request
        if (request.url.host != DEFAULT_HOST) return request
        val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        return request.newBuilder().url(url).build()
    }
}
