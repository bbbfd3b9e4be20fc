/*
 * Wraps the Gemius audience SDK. The constructor configures the SDK only when a measurement key is
 * available; otherwise it turns SDK logging off, and sendPageView treats that logging flag as its
 * on switch. Each assignment to enableGemiusCookies re-runs configureTracking, which turns user
 * tracking on or off and clears tracking cookies when it is off. The SDK delivers its user agent
 * through a callback, and the value is cached for getUserAgent. SDK exceptions are logged to
 * Crashlytics rather than thrown.
 */
package app.analytics

import android.content.Context
import app.AuthConstants
import app.auth.DeviceInformationProvider
import com.gemius.sdk.Config
import common.LogTags
import com.gemius.sdk.audience.AudienceEvent
import com.gemius.sdk.audience.BaseEvent
import com.gemius.sdk.audience.a_2
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import kotlin.properties.Delegates

class GemiusTracker(
    applicationContext: Context,
    val deviceInformationInterface: DeviceInformationProvider
) {
    /**
     * lateinit because it is filled only when the SDK callback delivers a non-null agent;
     * getUserAgent checks isInitialized first.
     */
    private lateinit var gemiusUserAgent: String

    /**
     * The observer runs on every assignment, including one that sets the same value again, so each
     * write re-applies the tracking settings.
     */
    var enableGemiusCookies by Delegates.observable(false) { _, _, _ ->
        this@GemiusTracker.configureTracking()
    }

    init {
        try {
            val trackingAllowed = isTrackingAllowed()
            if (getString("") != null) {
                s4.b_2.a(applicationContext)
                Config.setAppInfo(JpApplication.appContext.packageName, "5.5.8")
                Config.setLoggingEnabled(trackingAllowed)
                configureTracking()
                // The callback may fire after construction, so getUserAgent can return null for a
                // while.
                Config.getSdkUserAgent(JpApplication.appContext) { userAgent ->
                    if (userAgent != null) {
                        this@GemiusTracker.gemiusUserAgent = userAgent
                    }
                }
            } else {
                // With logging off, sendPageView sends nothing.
                Config.setLoggingEnabled(false)
            }

        } catch (e: Exception) {
            JPLog.logException(
                Firebase.crashlytics,
                LogTags.gemius(),
                e.fillInStackTrace(),
                "initiation failed",
            )
        }

    }

    /** The measurement key is hidden (not in the sources), so there is none and Gemius stays off. */
    @Suppress("UNUSED_PARAMETER", "SameReturnValue")
    private fun getString(name: String): String? = null

    fun isTrackingAllowed(): Boolean {
        return AuthConstants.gemiusTrackingEnabledForProductionBuilds && "".isNotBlank()
    }

    /** Returns the user agent reported by the Gemius SDK, or null if it has not arrived yet. */
    fun getUserAgent(): String? {
        return if (::gemiusUserAgent.isInitialized) gemiusUserAgent else null
    }

    /**
     * Does nothing without a key. The tracking calls are guarded, so an SDK exception is logged
     * rather than thrown.
     */
    fun configureTracking() {
        val gemiusKey: String? = getString("")
        if (gemiusKey != null) {
            val config = a_2.l()
            config.g("https://gadk.hit.gemius.pl")
            config.h(gemiusKey)

            try {
                Config.setUserTrackingEnabled(this.enableGemiusCookies)
                if (!this.enableGemiusCookies) {
                    Config.clearTrackingCookies(JpApplication.appContext)
                }
            } catch (e: Exception) {
                JPLog.logException(Firebase.crashlytics, LogTags.gemius(), e.fillInStackTrace())

            }
        }
    }

    /**
     * A page view is sent only when SDK logging is on and the user has made a consent choice,
     * whichever choice that was.
     */
    fun sendPageView(applicationContext: Context) {
        try {
            if ((Config.isLoggingEnabled() && this.deviceInformationInterface.isConsentChosen())) {
                val audienceEvent = AudienceEvent(applicationContext)
                audienceEvent.setEventType(BaseEvent.b_2.FULL_PAGEVIEW)
                audienceEvent.sendEvent()
            }
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, LogTags.gemius(), e.fillInStackTrace())
        }
    }
}
