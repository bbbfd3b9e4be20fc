package app.articles2

import app.articlemap.ArticleEntry
import app.json.KotlinxJsonProvider
import app.sync.FetchMode
import app.sync.SyncResult
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import okhttp3.Headers
import okhttp3.HttpUrl
import kotlin.coroutines.resume

class FrontpageSync {

    suspend fun fetchArticleMap(articleIds: Set<String>): FetchResult = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                // An empty set short-circuits with IGNORED and makes no request.
                if (articleIds.isEmpty()) {
                    continuation.resume(FetchResult(SyncResult.IGNORED, null))
                } else {
                    val articleMap =
                        try {
                            // Any failure reading stored entries counts as "nothing stored", so
                            // the request still goes out, just without headers.
                            loadArticleMap(articleIds).data as Map<String, ArticleEntry>?
                        } catch (e: Exception) {
                            null
                        }
                    val sub = articleMap?.mapValues { it.value.value() }

                    // Article ids with a stored value are also sent as headers
                    val headers = Headers.Builder()
                    val url = HttpUrl.Builder()
                        .scheme("https")
                        .host(arch.baseHost())
                        .addPathSegment("capi/articleMap")
                        .also { builder ->
                            articleIds.forEach { articleId ->
                                builder.addQueryParameter("articleId", articleId)
                                // An id without a stored value is sent only as a query parameter,
                                // with no matching header.
                                val tag = sub?.let { it[articleId] }
                                tag?.let { headers.add(articleId, it) }
                            }
                        }
                        .addQueryParameter("siteName", "shippingwatchcom")
                        .build()

                    val articleMapRequest = requestArticleMap(
                        url,
                        headers,
                        HttpRequest(HttpMethod.GET, null),
                        true
                    )

                    continuation.resume(articleMapRequest)
                }
            }
            // Only logs when cancellation carries a cause.
            continuation.invokeOnCancellation {
                if (it != null) {
                    JPLog.logException(crashlytics, logTag, it.fillInStackTrace())
                }
            }
        }
    }

    suspend fun fetchArticles(
        articleIds: Set<String>,
        fetchMode: FetchMode
    ): Any? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                // The continuation is handed over here and never resumed in this block, so
                // batchReadingList must resume it or the caller suspends until cancelled.
                batchReadingList(
                    articleIds,
                    continuation,
                    fetchMode
                )
            }
            continuation.invokeOnCancellation {
                if (it != null) {
                    JPLog.logException(crashlytics, logTag, it.fillInStackTrace())
                }
            }
        }
    }

    suspend fun isArticleStored(database: JPRoomDatabase?, articleId: String): Boolean? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                // Stays null when there is no database or the lookup throws, so callers can tell
                // "unknown" apart from false.
                var stored: Boolean? = null
                if (database != null) {
                    try {
                        stored = database.articleDao().isStored(articleId)
                    } catch (e: Exception) {
                        JPLog.logException(crashlytics, logTag, e.fillInStackTrace(), "")
                    }
                }
                continuation.resume(stored)
            }
            continuation.invokeOnCancellation {
                if (it != null) {
                    JPLog.logException(crashlytics, logTag, it.fillInStackTrace())
                }
            }
        }
    }

    private suspend fun fetchArticleTemplate(
        url: HttpUrl,
        headers: Headers.Builder,
        request: HttpRequest,
        withDefaultHeaders: Boolean
    ): FetchResult = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                val response = executeRequest(url, headers, request, withDefaultHeaders)
                // A failed status is passed on with its exception, and the body is not read.
                val result = if (response.status != SyncResult.OK) {
                    FetchResult(response.status, null, response.exception)
                } else {
                    try {
                        // Read once before parsing so every stamped entry of one response gets the
                        // same save time.
                        val currentTimeMillis = System.currentTimeMillis()
                        val provider = jsonParserProvider
                        val body = (response.data as RawResponse?)?.body
                        val tag = logTag
                        val crashlyticsInstance = crashlytics
                        // Only the kotlinx.serialization based parser can decode the template
                        if (provider !is KotlinxJsonProvider) {
                            // Thrown on purpose so the outer catch turns an unsupported parser
                            // into GENERAL_ERROR rather than returning an unparsed body.
                            throw IllegalArgumentException().fillInStackTrace()
                        }
                        val json = provider.json
                        // A null or blank body yields OK with null data.
                        val parsed: Any? = body?.takeIf { !it.isBlank() }?.let {
                            try {
                                json.decodeFromString<ArticleTemplate>(it)
                            } catch (e: Exception) {
                                // A body that fails to decode is logged with its url and gives a
                                // null result, yet the status stays OK.
                                crashlyticsInstance?.setCustomKey("url", url.toString())
                                JPLog.logException(crashlyticsInstance, tag, e, "")
                                null
                            }
                        }
                        // A single template is stamped directly, a map stamps each of its values
                        // that supports it, and any other type is returned unchanged.
                        if (parsed is WhenSavedFromBFFInterface) {
                            parsed.whenSavedFromBFF = currentTimeMillis
                        } else if (parsed is Map<*, *>) {
                            parsed.values.filterIsInstance<WhenSavedFromBFFInterface>().map {
                                it.whenSavedFromBFF = currentTimeMillis
                            }
                        }
                        FetchResult(SyncResult.OK, parsed)
                    } catch (e: Exception) {
                        crashlytics?.setCustomKey("url", url.toString())
                        JPLog.logException(crashlytics, logTag, e.fillInStackTrace())
                        FetchResult(SyncResult.GENERAL_ERROR, null, e)
                    }
                }
                continuation.resume(result)
            }
            continuation.invokeOnCancellation {
                if (it != null) {
                    JPLog.logException(crashlytics, logTag, it.fillInStackTrace())
                }
            }
        }
    }
}
