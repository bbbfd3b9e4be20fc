/*
 * Fetches gift statistics from the BFF and resumes a waiting continuation with a GiftStatus and,
 * on success, the decoded GiftStatistics. The access token is fetched first. Then connectivity and
 * the token are checked, and the token is sent as the body of a PUT to a gift URL built from the
 * BFF host. The response code picks the status, and only a 200 with a decodable non-null body
 * yields SUCCESSFUL. The request matches the gift-creation flow except for the method, the absent
 * articleId and the expected success code.
 */
package app.articles2

import app.serialization.SerializationImpl
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import dk.jp.android.entities.bff.gift.GiftStatistics
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import gift.GiftStatus
import kotlinx.coroutines.CancellableContinuation
import java.net.HttpURLConnection
import kotlinx.serialization.decodeFromString

/**
 * Each instance serves one continuation and takes no article parameter, so the query carries only
 * siteName.
 */
class GiftStatisticsCoroutine(
    private val bffService: BffService,
    private val continuation: CancellableContinuation<Pair<GiftStatus, GiftStatistics?>>
) {
    /**
     * Exceptions from getAccessToken() or from the request call itself are not caught here and
     * propagate out of invoke.
     */
    @Throws(Exception::class)
    suspend operator fun invoke() {
        // The whole Pair is computed before resuming, so the caller sees exactly one result
        // whichever branch is taken.
        val result: Pair<GiftStatus, GiftStatistics?> =

            bffService.auth.getAccessToken()
                .run token@{

                    // Offline is checked first, so having no connection with a null token reports
                    // MISSING_INTERNET_CONNECTION. A null token while online reports FAILED
                    // without sending a request.
                    when {
                        NetworkConnectivityMonitor.isConnected().not() ->
                            GiftStatus.MISSING_INTERNET_CONNECTION to null

                        this == null ->
                            GiftStatus.FAILED to null

                        else -> {

                            HttpUrl.Builder()
                                .scheme("https")
                                .host(bffService.bffHostProvider.host())
                                .addPathSegment("gift")
                                .addQueryParameter("siteName", "shippingwatchcom")
                                .build()
                                .run url@{

                                    // The token goes into the PUT request body, and
                                    // withToken is false. A response with null data
                                    // ends as FAILED.
                                    bffService
                                        .fetch(
                                            url = this,
                                            requestBuilder = Request.Builder(),
                                            endpoint = BffService.Endpoint(this@token.toRequestBody(), BffService.HttpMethod.PUT),
                                            withToken = false
                                        )
                                        .value
                                        ?.run {
                                            // Only 200 OK is decoded. 401 maps to UNAUTHORIZED,
                                            // and any other code, including 201, maps to FAILED.
                                            when (code) {
                                                HttpURLConnection.HTTP_OK ->
                                                    body
                                                        .run {
                                                            // If the format is not a SerializationImpl, this
                                                            // throws; the catch below logs it and the result
                                                            // becomes FAILED.
                                                            try {
                                                                val format = bffService.format
                                                                val tag = bffService.tag
                                                                val crashlytics = bffService.crashlytics
                                                                val codec = when (format) {
                                                                    is SerializationImpl -> format.json
                                                                    else -> throw IllegalArgumentException().fillInStackTrace()
                                                                }

                                                                // A null or blank body gives null, which the elvis
                                                                // below turns into FAILED despite the 200.
                                                                if (isNullOrBlank()) {
                                                                    null
                                                                } else {
                                                                    try {
                                                                        // Decoding to a nullable type means a body holding
                                                                        // JSON null also yields null and ends as FAILED.
                                                                        codec.decodeFromString<GiftStatistics?>(this)
                                                                    } catch (cause: Exception) {
                                                                        // The URL is stored as a custom key before logging,
                                                                        // so the report shows which request returned the
                                                                        // undecodable body.
                                                                        crashlytics?.run {
                                                                            setCustomKey("url", this@url.toString())
                                                                        }
                                                                        JPLog.logException(crashlytics, tag, cause, "")
                                                                        null
                                                                    }
                                                                }
                                                            } catch (cause: Exception) {
                                                                // Reached when the codec lookup throws; the same URL
                                                                // key is set before the exception is logged.
                                                                bffService.crashlytics?.run {
                                                                    setCustomKey("url", this@url.toString())
                                                                }
                                                                JPLog.logException(bffService.crashlytics, bffService.tag, cause.fillInStackTrace(), "")
                                                                null
                                                            }

                                                        }
                                                        ?.run {
                                                            // Only a non-null decoded GiftStatistics reaches
                                                            // SUCCESSFUL.
                                                            GiftStatus.SUCCESSFUL to this
                                                        } ?: (GiftStatus.FAILED to null)

                                                // 401 is the only code other than 200 with a status
                                                // of its own.
                                                HttpURLConnection.HTTP_UNAUTHORIZED ->
                                                    GiftStatus.UNAUTHORIZED to null

                                                else ->
                                                    GiftStatus.FAILED to null
                                            }
                                        } ?: (GiftStatus.FAILED to null)

                                }
                        }
                    }


                }

        // The waiting caller receives the result through the continuation
        continuation.resumeWith(Result.success(result))
    }
}
