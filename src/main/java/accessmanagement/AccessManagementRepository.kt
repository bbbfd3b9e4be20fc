/*
 * Keeps the app's access-management state in a StateFlow and talks to the access-management
 * backend over OkHttp to refresh or delete a user session. Callers observe getStateFlow, and
 * publishResponse is the only writer of that state. refreshSession first publishes a refreshing
 * state, posts the tokens plus device information as JSON, then publishes either the decoded reply
 * or the current state with refreshing cleared. A session id from a successful reply is written to
 * the auth_browser preferences through OAuthAuthManagerCommon.sessionStore, and loadUserAccess
 * later reads that id to send a DELETE for that session. Failures are passed to JPLog.logException
 * with Crashlytics rather than thrown, apart from the IllegalArgumentException that
 * requestAccessManagement raises when the serializer is not the JSON implementation.
 */
package accessmanagement

import android.content.Context
import android.content.SharedPreferences
import app.network.HttpClientProvider
import app.util.addHeaderIfNotNull as withHeader
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.AccessManagementBody
import dk.jp.jpauthmanager.entities.bff.accessManagement.AccessManagementResponse
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import dk.jp.jpauthmanager.entities.internal.AccessManagementResponseState
import okhttp3.internal.closeQuietly
import app.serialization.SerializationImpl as JsonSerializer
import app.serialization.SerializationInterface as Serializer
import app.auth.OAuthAuthManagerCommon
import app.auth.DeviceInformationProvider
import auth.config.OpenIdConnectAuthConfiguration
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume

/**
 * The initial response is published at construction with refreshing set to false, so collectors
 * get a value before any network call is made.
 */
internal class AccessManagementRepository(
    private val applicationContext: Context,
    private val serializer: Serializer,
    private val deviceInformationInterface: DeviceInformationProvider,
    private val openIdConnectAuthManagerConfiguration: OpenIdConnectAuthConfiguration,
    initialAccessManagementResponse: AccessManagementResponse
) {
    /**
     * Holds the latest response together with the refreshing flag; every change goes through
     * publishResponse.
     */
    private val stateFlow =
        MutableStateFlow(AccessManagementResponseState(initialAccessManagementResponse, false))

    /**
     * Every endpoint is built from this https base, so the host comes only from bffHost in the
     * configuration.
     */
    private val baseUrl = "https://${openIdConnectAuthManagerConfiguration.bffHost}"

    /**
     * With bffHost H and session id S this yields path /accessManagement/userSession/S on host H;
     * the id is inserted as given, without URL encoding.
     */
    private fun sessionUrl(userSessionId: String) =
        "$baseUrl/accessManagement/userSession/$userSessionId"

    private val userAccessDataUrl = "$baseUrl/accessManagement/userAccessData"

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Exposes the state read-only, so outside code cannot emit into it directly.
     */
    fun getStateFlow(): StateFlow<AccessManagementResponseState> = stateFlow

    /**
     * The same private preferences file backs both the session-id write in refreshSession and the
     * read in loadUserAccess.
     */
    private fun getAuthPreferences(): SharedPreferences =
        applicationContext.getSharedPreferences("auth_browser", Context.MODE_PRIVATE)

    /**
     * When refreshing is not given it defaults to false, so plain calls always clear the
     * refreshing flag.
     */
    fun publishResponse(
        accessManagementResponse: AccessManagementResponse?,
        eraseAccess: Boolean,
        refreshing: Boolean = false
    ) {
        // If eraseAccess is true and accessManagementResponse is null, the result still has six
        // false rights but a null session and null user info.
        val response = if (eraseAccess) {
            // Keeps the session and user info but revokes every access right
            AccessManagementResponse(
                false,
                UserAccess(
                    false, false, false, false, false, false,
                    accessManagementResponse?.userAccess?.userSession
                ),
                accessManagementResponse?.userInfo
            )
        } else {
            accessManagementResponse
        }

        // The emit runs later on the Main dispatcher in a fresh scope, so a read of
        // stateFlow.value right after this call can still see the previous state.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
            stateFlow.emit(AccessManagementResponseState(response, refreshing))
        }
    }

    @Suppress("LongMethod", "CatchGeneric")
    fun requestAccessManagement(tokens: Tokens): RequestBody? {
        val crashlytics = Firebase.crashlytics
        // Combines the caller's tokens with the device information fetched at call time.
        val accessBody = AccessManagementBody(
            tokens,
            deviceInformationInterface.getDeviceInformation()
        )

        // Only the JSON serializer is supported
        val safeEncoder = when (serializer) {
            is JsonSerializer -> {
                val encoder = serializer.json
                try {
                    // Encoding failures are logged with an empty description and turn into a null
                    // result rather than an exception.
                    encoder.encodeToString(accessBody)
                } catch (ex: Exception) {
                    JPLog.logException(/* firebase = */ crashlytics,
                        /* module = */ "AccessManagement",
                        /* error = */ ex,
                        /* description = */ "")
                    null
                }
            }
            else -> throw IllegalArgumentException().fillInStackTrace()
        }

        // A null encoding skips body creation entirely, so the caller sees null for both failure
        // kinds.
        return safeEncoder?.let { bodyText ->
            try {
                bodyText.toRequestBody(jsonMediaType)
            } catch (ex: Exception) {
                JPLog.logException(/* firebase = */ crashlytics,
                    /* module = */ "AccessManagement",
                    /* error = */ ex,
                    /* description = */ "")
                null
            }
        }
    }

    @Suppress("LongMethod", "NestedBlockDepth", "CatchGeneric")
    suspend fun refreshSession(tokens: Tokens, eraseAccessOnTheWay: Boolean) =
        coroutineScope {
            // The outer continuation is resumed from the launched IO coroutine on every path, and
            // coroutineScope also waits for that child to finish before returning.
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    // Marks the state as refreshing before any network work. With
                    // eraseAccessOnTheWay the emitted response revokes every right and has null
                    // session and user info, because no response is passed; otherwise the current
                    // response stays.
                    publishResponse(stateFlow.value.accessManagementResponse.takeUnless { eraseAccessOnTheWay },
                        eraseAccessOnTheWay, refreshing = true)

                    val crashlytics = Firebase.crashlytics

                    // A null body means encoding failed, so the elvis branch below resumes at once
                    // without any request or further state change.
                    requestAccessManagement(tokens)?.let {
                        val appInfo = deviceInformationInterface.appInfo

                        val request: Request
                        try {
                            // siteName is added as a query parameter, and the headers carry the
                            // app code, version and build number from the device information.
                            val url = userAccessDataUrl.toHttpUrl().newBuilder()
                                .addQueryParameter("siteName", openIdConnectAuthManagerConfiguration.siteName)
                                .build()
                            request = Request.Builder().url(url)
                                .withHeader("App-OS", appInfo.appCode)
                                .withHeader("App-Version", appInfo.appVersion)
                                .withHeader("App-Build-Number", appInfo.buildNo)
                                .post(it)
                                .build()
                        } catch (ex: Exception) {
                            // A URL or request that cannot be built is logged and ends the refresh
                            // early, leaving the state in its refreshing form from the first
                            // publish.
                            JPLog.logException(/* firebase = */ crashlytics,
                                /* module = */ "AccessManagement",
                                /* error = */ ex.fillInStackTrace())
                            continuation.resume(Unit)
                            return@launch
                        }
                        // newCall only prepares the call; nothing is sent until enqueue runs
                        // below.
                        val request2 = HttpClientProvider.client().newCall(request)

                        // Suspends until one of the OkHttp callbacks resumes callContinuation,
                        // which keeps refreshSession from returning before the reply is handled.
                        suspendCancellableCoroutine<Unit> { callContinuation ->
                            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.IO) {
                                request2.enqueue(object : Callback {
                                    override fun onFailure(call: Call, e: IOException) {
                                        JPLog.logException(crashlytics,
                                            "AccessManagement",
                                            e.fillInStackTrace())
                                        // stateFlow.value is read when the callback runs, so it
                                        // may already be the refreshing state published at the
                                        // start; with eraseAccessOnTheWay that state has no
                                        // session or user info.
                                        publishResponse(
                                            /* accessManagementResponse = */ stateFlow.value.accessManagementResponse,
                                            /* eraseAccess = */ eraseAccessOnTheWay,
                                            /* refreshing = */ false)
                                        callContinuation.resume(Unit)
                                    }

                                    @Suppress("SwallowedException")
                                    override fun onResponse(call: Call, response: Response) {
                                        // Only status 200 counts as success; for example 201 or
                                        // 204 takes the else branch and republishes the current
                                        // state.
                                        if (response.code == 200) {
                                            try {
                                                val safeDecoder =
                                                    when (serializer) {
                                                        is JsonSerializer -> {
                                                            val decoder = serializer.json
                                                            // A missing or blank body yields null without a
                                                            // decode attempt, which leads to the republish
                                                            // branch below instead of an error log.
                                                            response.body?.string()
                                                                ?.takeIf { it.isNotBlank() }
                                                                ?.let { bodyString ->
                                                                    try {
                                                                        decoder.decodeFromString<AccessManagementResponse>(
                                                                            bodyString)
                                                                    } catch (ex: Exception) {
                                                                        // The request URL is stored as a Crashlytics custom
                                                                        // key before logging, so the decode error report
                                                                        // carries the endpoint it came from.
                                                                        crashlytics.setCustomKey(
                                                                            "url", request.url.toString())
                                                                        JPLog.logException(/* firebase = */ crashlytics,
                                                                            /* module = */ "AccessManagement",
                                                                            /* error = */ ex,
                                                                            /* description = */ "")
                                                                        null
                                                                    }
                                                                }
                                                        }
                                                        else -> throw IllegalArgumentException().fillInStackTrace()
                                                    }

                                                // A decoded reply always replaces the state with
                                                // eraseAccess false, even when the refresh was
                                                // started with eraseAccessOnTheWay.
                                                if (safeDecoder != null) {
                                                    // The session id is stored only when the reply
                                                    // contains one; otherwise the previously stored id
                                                    // stays.
                                                    safeDecoder.userAccess?.userSession?.userSessionId?.let { uuid ->
                                                        OAuthAuthManagerCommon.sessionStore.write(
                                                            getAuthPreferences(), uuid)
                                                    }
                                                    publishResponse(
                                                        /* accessManagementResponse = */ safeDecoder,
                                                        /* eraseAccess = */ false,
                                                        /* refreshing = */ false
                                                    )
                                                } else {
                                                    publishResponse(
                                                        /* accessManagementResponse = */ stateFlow.value.accessManagementResponse,
                                                        /* eraseAccess = */ eraseAccessOnTheWay,
                                                        /* refreshing = */ false)
                                                }
                                            } catch (ex: Exception) {
                                                // Any exception thrown while handling the 200 reply,
                                                // including the one for a non-JSON serializer, is
                                                // logged and resumes the waiting coroutine so
                                                // refreshSession does not hang.
                                                JPLog.logException(crashlytics,
                                                    "AccessManagement",
                                                    ex.fillInStackTrace())
                                                callContinuation.resume(Unit)
                                                return
                                            }
                                        } else {
                                            // The status code is put into the exception text and
                                            // the HTTP reason phrase is sent as the log
                                            // description.
                                            val ex = Exception("Unexpected return code: " +
                                                    response.code).fillInStackTrace()
                                            JPLog.logException(/* firebase = */ crashlytics,
                                                /* module = */ "AccessManagement",
                                                /* error = */ ex,
                                                /* description = */ response.message)
                                            publishResponse(stateFlow.value.accessManagementResponse,
                                                /* eraseAccess = */ eraseAccessOnTheWay,
                                                /* refreshing = */ false)
                                        }

                                        // Closes the body and the response after both the success
                                        // and the non-200 branches before resuming.
                                        response.body?.closeQuietly()
                                        response.closeQuietly()
                                        callContinuation.resume(Unit)
                                    }
                                })
                            }
                            // If the waiting coroutine is cancelled, the in-flight OkHttp call is
                            // cancelled too, so no callback work is done for an abandoned refresh.
                            callContinuation.invokeOnCancellation {
                                it?.let {
                                    JPLog.logException(/* firebase = */ crashlytics,
                                        /* module = */ "AccessManagement",
                                        /* error = */ it.fillInStackTrace())
                                }
                                request2.cancel()
                            }
                        }
                        // Reached only after the HTTP callback has resumed callContinuation.
                        continuation.resume(Unit)
                    } ?: continuation.resume(Unit)
                }
                // Cancelling the outer wait only logs the cause; the request itself is cancelled
                // through the inner handler.
                continuation.invokeOnCancellation {
                    it?.let {
                        JPLog.logException(Firebase.crashlytics, "AccessManagement", it.fillInStackTrace())
                    }
                }
            }
        }

    @Suppress("CatchGeneric")
    suspend fun loadUserAccess() = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                // The id comes from the same preferences that refreshSession writes after a
                // successful reply.
                val userSessionId = OAuthAuthManagerCommon.sessionStore.read(getAuthPreferences())

                // With no stored id nothing is sent and the call returns at once.
                if (userSessionId == null) {
                    continuation.resume(Unit)
                    return@launch
                }

                val appInfo = deviceInformationInterface.appInfo

                val request: Request
                val crashlytics = Firebase.crashlytics
                try {
                    // Uses the same siteName query and app headers as the refresh request, but the
                    // DELETE method and the session URL.
                    val url = sessionUrl(userSessionId).toHttpUrl().newBuilder()
                        .addQueryParameter("siteName", openIdConnectAuthManagerConfiguration.siteName)
                        .build()
                    request = Request.Builder().url(url)
                        .withHeader("App-OS", appInfo.appCode)
                        .withHeader("App-Version", appInfo.appVersion)
                        .withHeader("App-Build-Number", appInfo.buildNo)
                        .delete()
                        .build()
                } catch (ex: Exception) {
                    JPLog.logException(Firebase.crashlytics,
                        "AccessManagement",
                        ex.fillInStackTrace())
                    // A request that cannot be built is logged and the call returns without
                    // contacting the server.
                    continuation.resume(Unit)
                    return@launch
                }
                val request2 = HttpClientProvider.client().newCall(request)

                suspendCancellableCoroutine<Unit> { callContinuation ->
                    launch(Dispatchers.IO) {
                        // Any status code counts as done: onResponse only closes the response, so
                        // an error status is neither logged nor surfaced.
                        request2.enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                JPLog.logException(crashlytics, "AccessManagement", e.fillInStackTrace())
                                callContinuation.resume(Unit)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                response.body?.closeQuietly()
                                response.closeQuietly()
                                callContinuation.resume(Unit)
                            }
                        })
                    }
                    // Unlike refreshSession, cancelling this wait only logs the cause and does not
                    // cancel request2.
                    callContinuation.invokeOnCancellation {
                        it?.let {
                            JPLog.logException(Firebase.crashlytics, "AccessManagement", it.fillInStackTrace())
                        }
                    }
                }
                // Resumes only after the inner callback has completed, so loadUserAccess returns
                // after the DELETE finishes or fails.
                continuation.resume(Unit)
            }
            // Only logs a cancellation cause; nothing else is undone.
            continuation.invokeOnCancellation {
                it?.let {
                    JPLog.logException(Firebase.crashlytics, "AccessManagement", it.fillInStackTrace())
                }
            }
        }
    }
}
