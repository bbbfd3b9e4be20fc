/*
 * Answers consent checks, lifecycle callbacks, consent UI display and listener registration from
 * AuthStateHolder.currentState, which is read again on every call. Under REAL_STATE each call is
 * forwarded to the optional delegate. In any other state, each is-enabled check returns true only
 * for the one consent that state names, and the other calls do nothing. A missing delegate makes
 * forwarded checks return false and forwarded actions do nothing.
 */
package consent.mock

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.consent.UsercentricsConsentManagement
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import consent.AbstractConsentManagement
import mock.ConsentStates.CONSENT_DEPENDENT_BANNER_ADS
import mock.ConsentStates.EXTERNAL_WEB_CONTENT
import mock.ConsentStates.FIREBASE_ANALYTICS
import mock.ConsentStates.FIREBASE_PERFORMANCE
import mock.ConsentStates.GEMIUS
import mock.ConsentStates.REAL_STATE
import mock.ConsentStates.SENDING_TRACKING_INFO_TO_SNOWPLOW
import mock.AuthStateHolder
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import dk.jp.common.JPLog
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Mock consent manager which forwards to an optional real source of consents data
 * while the mocked state is REAL_STATE
 *
 * @param delegate - some real source for consent data
 */
class MockConsentManager(
    applicationContext: Context,
    private val delegate: UsercentricsConsentManagement? = null,
) : AbstractConsentManagement(applicationContext) {
    /**
     * Each callback forwards to the delegate's own lifecycle callbacks only while the state is
     * REAL_STATE. In any other state, or with no delegate or no delegate callbacks, it returns
     * Unit. The `?: Unit` keeps both branches of each expression body typed as Unit.
     */
    override fun createLifecycleCallbacks(): Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) =
            if (AuthStateHolder.currentState == REAL_STATE) {
                delegate?.activityLifecycleCallbacks?.onActivityCreated(activity, bundle) ?: Unit
            } else {
                Unit
            }

        override fun onActivityDestroyed(activity: Activity) =
            if (AuthStateHolder.currentState == REAL_STATE) {
                delegate?.activityLifecycleCallbacks?.onActivityDestroyed(activity) ?: Unit
            } else {
                Unit
            }

        override fun onActivityPaused(activity: Activity) =
            if (AuthStateHolder.currentState == REAL_STATE) {
                delegate?.activityLifecycleCallbacks?.onActivityPaused(activity) ?: Unit
            } else {
                Unit
            }

        override fun onActivityResumed(activity: Activity) =
            if (AuthStateHolder.currentState == REAL_STATE) {
                delegate?.activityLifecycleCallbacks?.onActivityResumed(activity) ?: Unit
            } else {
                Unit
            }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) =
            if (AuthStateHolder.currentState == REAL_STATE) {
                delegate?.activityLifecycleCallbacks?.onActivitySaveInstanceState(activity, bundle) ?: Unit
            } else {
                Unit
            }

        override fun onActivityStarted(activity: Activity) =
            if (AuthStateHolder.currentState == REAL_STATE) {
                delegate?.activityLifecycleCallbacks?.onActivityStarted(activity) ?: Unit
            } else {
                Unit
            }

        override fun onActivityStopped(activity: Activity) =
            if (AuthStateHolder.currentState == REAL_STATE) {
                delegate?.activityLifecycleCallbacks?.onActivityStopped(activity) ?: Unit
            } else {
                Unit
            }
    }

    /**
     * Suspends until a child coroutine launched in this scope resumes it with a description. Under
     * REAL_STATE that is the delegate's own text. Otherwise, or when the delegate or its result is
     * null, it is "Mocked consent state == " plus the state's name, for example "Mocked consent
     * state == GEMIUS". coroutineScope provides the scope for launch and waits for that child
     * before returning.
     */
    override suspend fun fetchMockConsentState(): String = coroutineScope {
        suspendCancellableCoroutine<String> { continuation ->
            launch {
                continuation.resume(
                    if (AuthStateHolder.currentState == REAL_STATE) {
                        delegate?.fetchMockConsentState()
                    } else {
                        null
                    } ?: "Mocked consent state == ${AuthStateHolder.currentState.name}",
                )
            }
            // If the wait is cancelled, a non-null cause is logged to Crashlytics with the
            // "MockConsentManagement" tag; a null cause is ignored.
            continuation.invokeOnCancellation {
                it?.let { t -> JPLog.logException(Firebase.crashlytics, "MockConsentManagement", t) }
            }
        }
    }

    /**
     * Returns the delegate's answer under REAL_STATE, or false with no delegate. It returns true
     * for CONSENT_DEPENDENT_BANNER_ADS and false for every other state, so each mocked state
     * enables exactly one consent. The other is-enabled checks below follow the same pattern with
     * their own state.
     */
    override fun isConsentDependentBannerAdsEnabled(): Boolean {
        return when (AuthStateHolder.currentState) {
            REAL_STATE -> delegate?.isConsentDependentBannerAdsEnabled() ?: false
            CONSENT_DEPENDENT_BANNER_ADS -> true
            else -> false
        }
    }

    override fun isExternalWebContentEnabled(): Boolean {
        return when (AuthStateHolder.currentState) {
            REAL_STATE -> delegate?.isExternalWebContentEnabled() ?: false
            EXTERNAL_WEB_CONTENT -> true
            else -> false
        }
    }

    override fun isFirebaseAnalyticsEnabled(): Boolean {
        return when (AuthStateHolder.currentState) {
            REAL_STATE -> delegate?.isFirebaseAnalyticsEnabled() ?: false
            FIREBASE_ANALYTICS -> true
            else -> false
        }
    }

    override fun isFirebasePerformanceEnabled(): Boolean {
        return when (AuthStateHolder.currentState) {
            REAL_STATE -> delegate?.isFirebasePerformanceEnabled() ?: false
            FIREBASE_PERFORMANCE -> true
            else -> false
        }
    }

    override fun isGemiusCookiesEnabled(): Boolean {
        return when (AuthStateHolder.currentState) {
            REAL_STATE -> delegate?.isGemiusCookiesEnabled() ?: false
            GEMIUS -> true
            else -> false
        }
    }

    override fun isSendingTrackingInfoToSnowplowEnabled(): Boolean {
        return when (AuthStateHolder.currentState) {
            REAL_STATE -> delegate?.isSendingTrackingInfoToSnowplowEnabled() ?: false
            SENDING_TRACKING_INFO_TO_SNOWPLOW -> true
            else -> false
        }
    }

    /**
     * Registration is skipped outside REAL_STATE, so a listener added while mocked never reaches
     * the delegate, even if the state later becomes REAL_STATE.
     */
    override fun addConsentsUpdatedListener(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) {
        if (AuthStateHolder.currentState == REAL_STATE) {
            delegate?.addObserver(consentsHaveBeenUpdatedInterface)
        }
    }

    /**
     * Shows the delegate's consent UI only under REAL_STATE; in mocked states nothing is shown.
     */
    override fun showCmp(
        contextReference: WeakReference<Context?>,
    ) {
        if (AuthStateHolder.currentState == REAL_STATE) {
            delegate?.showCmp(contextReference)
        }
    }

    /**
     * Removal reaches the delegate only while the state is REAL_STATE. A listener added under
     * REAL_STATE stays registered if the state changes before it is removed.
     */
    override fun removeConsentsUpdatedListener(
        consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface,
    ) {
        if (AuthStateHolder.currentState == REAL_STATE) {
            delegate?.removeObserver(consentsHaveBeenUpdatedInterface)
        }
    }
}
