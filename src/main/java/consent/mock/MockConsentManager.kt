package consent.mock

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.consent.UsercentricsConsentManagement
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import consent.AbstractConsentManagement
import mock.ConsentStates.GEMIUS
import mock.ConsentStates.REAL_STATE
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
     * The state is read on every callback, not at registration, so changing AuthStateHolder later
     * starts or stops forwarding. A missing delegate or missing callbacks turns each call into a
     * no-op.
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
     * The launched child resumes the continuation, and coroutineScope also waits for that child.
     * The fallback text is used outside REAL_STATE, with no delegate, or when the delegate returns
     * null. For example, GEMIUS yields "Mocked consent state == GEMIUS".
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
            // Only a cancellation with a non-null cause is logged; a plain cancellation logs
            // nothing.
            continuation.invokeOnCancellation {
                it?.let { t -> JPLog.logException(Firebase.crashlytics, "MockConsentManagement", t) }
            }
        }
    }

    // Mocked states other than REAL_STATE and GEMIUS are matched by their position in the enum
    override fun isBannerEnabled(): Boolean {
        // Only the entry at ordinal 1 forces this on, so reordering AuthState changes which state
        // enables it.
        return when (AuthStateHolder.currentState.ordinal) {
            REAL_STATE.ordinal -> delegate?.isConsentDependentBannerAdsEnabled() ?: false
            1 -> true
            else -> false
        }
    }

    override fun isSettingsEnabled(): Boolean {
        // Only the entry at ordinal 2 forces this on.
        return when (AuthStateHolder.currentState.ordinal) {
            REAL_STATE.ordinal -> delegate?.isExternalWebContentEnabled() ?: false
            2 -> true
            else -> false
        }
    }

    override fun isTcfEnabled(): Boolean {
        // Only the entry at ordinal 4 forces this on.
        return when (AuthStateHolder.currentState.ordinal) {
            REAL_STATE.ordinal -> delegate?.isFirebaseAnalyticsEnabled() ?: false
            4 -> true
            else -> false
        }
    }

    override fun isCcpaEnabled(): Boolean {
        // Only the entry at ordinal 5 forces this on.
        return when (AuthStateHolder.currentState.ordinal) {
            REAL_STATE.ordinal -> delegate?.isFirebasePerformanceEnabled() ?: false
            5 -> true
            else -> false
        }
    }

    override fun isGemiusEnabled(): Boolean {
        // Matched by constant rather than ordinal, so this is unaffected by enum order.
        return when (AuthStateHolder.currentState) {
            REAL_STATE -> delegate?.isGemiusCookiesEnabled() ?: false
            GEMIUS -> true
            else -> false
        }
    }

    override fun isUspEnabled(): Boolean {
        // Only the entry at ordinal 6 forces this on.
        return when (AuthStateHolder.currentState.ordinal) {
            REAL_STATE.ordinal -> delegate?.isSendingTrackingInfoToSnowplowEnabled() ?: false
            6 -> true
            else -> false
        }
    }

    /**
     * Outside REAL_STATE the listener is dropped, and it is not registered later when the state
     * changes.
     */
    override fun addConsentsUpdatedListener(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) {
        if (AuthStateHolder.currentState == REAL_STATE) {
            delegate?.addObserver(consentsHaveBeenUpdatedInterface)
        }
    }

    override fun setContextReference(
        contextReference: WeakReference<Context?>,
    ) {
        // The CMP is shown only in REAL_STATE; otherwise the reference is ignored.
        if (AuthStateHolder.currentState == REAL_STATE) {
            delegate?.showCmp(contextReference)
        }
    }

    override fun removeConsentsUpdatedListener(
        consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface,
    ) {
        // Removal is gated on the current state too, so an observer added under REAL_STATE stays
        // with the delegate once the state has changed.
        if (AuthStateHolder.currentState == REAL_STATE) {
            delegate?.removeObserver(consentsHaveBeenUpdatedInterface)
        }
    }
}
