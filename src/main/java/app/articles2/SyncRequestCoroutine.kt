package app.articles2

import app.util.addHeaderIfNotNull
import app.util.appendQuery
import app.serialization.SerializationImpl
import dk.jp.android.entities.frapi.frontpage.Frontpage
import okhttp3.HttpUrl
import okhttp3.Request
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import app.sync.SyncResult
import kotlin.coroutines.resume

internal suspend fun CoroutineScope.syncRequest(
    ids: Set<String>,
    sync: BffService,
    cont: CancellableContinuation<FetchResult<Map<String, Frontpage>>>,
) {
    // An empty set resumes with OK and an empty map, and no request is made.
    if (ids.isEmpty()) {
        cont.resume(FetchResult(SyncResult.OK, emptyMap()))
        return
    }

    val tokens = sync.auth.getTokens()
    val serializer = sync.format
    val tag = sync.tag
    val crashlytics = sync.crashlytics

    // Only SerializationImpl is supported. Any other serializer throws before the request is
    // built.
    val jsonSerializer = when (serializer) {
        is SerializationImpl -> serializer.json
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

    val urlBuilder = HttpUrl.Builder()
        .scheme("https")
        .host(sync.bffHostProvider.host())
        .addPathSegment("frontpageMap")
    // Already a StateFlow: its current anonId is read at once (stateIn here would leave a
    // collector running in this scope, so the caller's coroutineScope never completed).
    val anonIdState = sync.auth.getUserAccessDataFlow()
    urlBuilder.appendQuery("anonId", anonIdState.value.ssoId)
    // Adds one frontpageId query parameter per id.
    val httpUrl = urlBuilder.addQueryParameter("siteName", "shippingwatchcom").withFrontpageIds(ids).build()

    val requestHeaders = Request.Builder()
    requestHeaders.addHeaderIfNotNull("tokens", tokensParameter)
    val endpoint = BffService.Endpoint(
        null,
        BffService.HttpMethod.GET
    )
    // coroutineScope returns only after fetchDecoded and its children finish, so cont resumes
    // with the completed result.
    val result = coroutineScope { sync.fetchDecoded<Map<String, Frontpage>>(httpUrl, requestHeaders, endpoint, false) }
    cont.resume(result)
}
