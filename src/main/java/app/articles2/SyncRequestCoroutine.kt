package app.articles2

import app.http.appendHeader
import app.http.appendQuery
import app.serialization.JsonSerialization
import http.u_2
import http.z_2
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.stateIn
import app.sync.SyncResult
import kotlin.coroutines.resume

internal suspend fun CoroutineScope.syncRequest(
    ids: Set<String>,
    sync: FrontpageSync,
    cont: CancellableContinuation<FetchResult>,
) {
    // An empty set resumes with OK and an empty map, and no request is made.
    if (ids.isEmpty()) {
        cont.resume(FetchResult(SyncResult.OK, emptyMap()))
        return
    }

    val tokens = sync.authManager().getTokens()
    val serializer = sync.serializer()
    val tag = sync.tag()
    val crashlytics = sync.crashlytics()

    // Only JsonSerialization is supported. Any other serializer throws before the request is
    // built.
    val jsonSerializer = when (serializer) {
        is JsonSerialization -> serializer.json()
        else -> throw IllegalArgumentException().fillInStackTrace()
    }

    var tokensParameter: String? = null
    if (null != tokens) {
        // If encoding fails, the error is logged and the request still goes out with a null tokens
        // header.
        try {
            tokensParameter = jsonSerializer.encodeToString(Tokens.serializer(), tokens)
        } catch (e: Exception) {
            JPLog.logException(crashlytics, tag, e, "")
        }
    }

    val baseUrl = sync.baseUrl()
    val url = u_2.a_2()
        .u("https")
        .j(baseUrl.host())
        .a("frontpageMap")
    // The suspending stateIn waits for the first anonId value before the URL is finished.
    val anonIdState = sync.repository().anonIdFlow().stateIn(this)
    url.appendQuery("anonId", anonIdState.value.anonId())
    // Adds one frontpageId query parameter per id.
    val httpUrl = url.b("siteName", "shippingwatchcom").withFrontpageIds(ids).d()

    val logError: suspend (Throwable) -> Unit = { error ->
        JPLog.logException(sync.crashlytics(), sync.tag(), error)
    }
    val onResult: suspend (FetchResult) -> FetchResult = { result -> result }
    val requestHeaders = z_2.a_2()
    requestHeaders.appendHeader("tokens", tokensParameter)
    val httpRequest = FrontpageSync.HttpRequest(
        FrontpageSync.HttpMethod.GET,
        null
    )
    // coroutineScope returns only after performRequest and its children finish, so cont resumes
    // with the completed result.
    val framedRequest = coroutineScope { performRequest(sync, httpUrl, requestHeaders, httpRequest, false, logError, onResult) }
    cont.resume(framedRequest)
}
