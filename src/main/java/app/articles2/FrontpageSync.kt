package app.articles2

import app.auth.TokenSource
import app.data.ArticleEntry
import app.serialization.Format
import app.serialization.JsonFormat
import app.sync.SyncResult
import app.util.HttpClientProvider
import coordinator.TopImagesUtils
import app.util.addHeaderIfNotNull
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.closeQuietly
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds

class FrontpageSync(
    private val format: Format,
    private val tag: String,
    val crashlytics: FirebaseCrashlytics?,
    private val database: AppDatabase,
    private val appInfoProvider: AppInfoProvider,
    private val tokenSource: TokenSource
) {

    data class ArticleBody(val code: Int?, val body: String?)

    data class Endpoint(val body: RequestBody?, val method: Enum<*>)

    /**
     * Serializes every page that has articles and stores the results in the database.
     */
    suspend fun syncPages(pages: Map<String, Frontpage>) {
        coroutineScope {
            // The work runs on the IO dispatcher, and this call returns only when the block below
            // resumes the continuation after the database insert.
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    // Pages with no articles are dropped and never serialized or stored.
                    val filteredPages = pages.filter { !it.value.containsNoArticles() }

                    val localBestImages = filteredPages.mapNotNull { (key, page) ->
                        try {
                            val currentFormat = format
                            // Only JSON serialization is supported here
                            if (currentFormat !is JsonFormat) {
                                // A non-JSON format reaches the outer catch, so every page is
                                // logged and skipped rather than the sync failing.
                                throw IllegalArgumentException().fillInStackTrace()
                            }
                            val json = currentFormat.json
                            // An encoding failure drops only this page. The other pages are still
                            // stored.
                            val string = try {
                                json.encodeToString(page)
                            } catch (e: Exception) {
                                JPLog.logException(crashlytics, tag, e, "")
                                null
                            }
                            string?.let { ArticleEntry(key, it) }
                        } catch (e: Exception) {
                            JPLog.logException(crashlytics, tag, e.fillInStackTrace(), "")
                            null
                        }
                    }.let {
                        TopImagesUtils.process(it)
                    }

                    // When processing yields null, nothing is inserted.
                    localBestImages?.let {
                        it.toTypedArray().let { localBestImagesArray ->
                            try {
                                // Insert failures are logged and swallowed, so the caller returns
                                // normally either way.
                                database.dao().insert(*localBestImagesArray)
                            } catch (e: Exception) {
                                JPLog.logException(crashlytics, tag, e.fillInStackTrace())
                            }
                        }
                    }

                    continuation.resume(Unit)
                }

                // Handle cancellation of the coroutine
                continuation.invokeOnCancellation {
                    if (it != null) {
                        JPLog.logException(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Executes the request built from [requestBuilder], optionally authenticated with a
     * Firebase ID token, and returns the response code and body.
     */
    suspend fun fetch(
        withToken: Boolean,
        requestBuilder: Request.Builder,
        url: HttpUrl,
        endpoint: Endpoint
    ): FetchResult = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                val appInfo = appInfoProvider.appInfo()

                val token = if (withToken) tokenSource.awaitToken() else null

                // When a token is required but unavailable, no request is sent and the result is
                // IGNORED.
                if (withToken && token == null) {
                    continuation.resume(
                        FetchResult(
                            SyncResult.IGNORED,
                            null,
                            IllegalStateException("Unable to get firestore ID token")
                        )
                    )
                    return@launch
                }

                val request = requestBuilder
                    .addHeaderIfNotNull("firebaseIdToken", token)
                    .addHeaderIfNotNull("App-OS", appInfo.os)
                    .addHeaderIfNotNull("App-Version", appInfo.version)
                    .addHeaderIfNotNull("App-Build-Number", appInfo.buildNumber)
                    .url(url)
                    .method(endpoint.method.name, endpoint.body)
                    .build()

                val call = HttpClientProvider.client.newCall(request)

                // This is declared outside the timeout block so the finally clause can close it on
                // every path.
                var response: Response? = null

                val result = try {
                    // A timeout cancels the inner continuation, which cancels the call. The
                    // resulting TimeoutCancellationException is caught below and reported as
                    // GENERAL_ERROR.
                    withTimeout(20.seconds) {
                        suspendCancellableCoroutine { timeoutContinuation ->
                            launch(Dispatchers.IO) {
                                val fetchResult = try {
                                    response = call.execute()
                                    val code = response!!.code
                                    val body = response!!.body
                                    // The body is read fully here, before the finally block closes
                                    // the response.
                                    FetchResult(SyncResult.OK, ArticleBody(code, body?.string()))
                                } catch (e: Exception) {
                                    crashlytics?.setCustomKey("url", request.url.toString())
                                    JPLog.logException(crashlytics, tag, e.fillInStackTrace(), "")
                                    // Connectivity is checked at the time of failure to tell a
                                    // missing network apart from other errors.
                                    val status = if (!NetworkConnectivityMonitor.isConnected()) {
                                        SyncResult.NO_NET
                                    } else {
                                        SyncResult.GENERAL_ERROR
                                    }
                                    FetchResult(status, null, e)
                                }
                                timeoutContinuation.resume(fetchResult)
                            }

                            timeoutContinuation.invokeOnCancellation {
                                // Cancelling the call makes a blocked execute on the IO thread
                                // fail instead of running on past the timeout.
                                call.cancel()
                                if (it != null) {
                                    JPLog.logException(crashlytics, tag, it.fillInStackTrace())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    crashlytics?.setCustomKey("url", request.url.toString())
                    JPLog.logException(crashlytics, tag, e.fillInStackTrace())
                    FetchResult(SyncResult.GENERAL_ERROR, null, e)
                } finally {
                    // Release the connection whatever the outcome
                    response?.body?.closeQuietly()
                    response?.closeQuietly()
                }

                continuation.resume(result)
            }

            continuation.invokeOnCancellation {
                if (it != null) {
                    JPLog.logException(crashlytics, tag, it.fillInStackTrace())
                }
            }
        }
    }
}
