/*
 * Gives every consent manager the same defaults: each consent check returns false, observer hooks
 * do nothing and the debug text is empty, so subclasses override only what they provide. The four
 * register aliases lead through addObserver and removeObserver to the overridable listener hooks.
 * A resumed activity that implements the consent-update interface is added as an observer, and it
 * is removed when it pauses. checkConsents pushes the analytics and performance consents into
 * Firebase.
 */
package consent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.perf.FirebasePerformance
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import java.lang.ref.WeakReference

/**
 * The consent manager the app talks to (the consent SDK's, or the mock). Six consents decide what
 * may run; without an answer each counts as not given.
 */
abstract class AbstractConsentManagement(context: Context?) {
    /**
     * Falls back to the given context when it has no application context; a null context stays
     * null.
     */
    protected val applicationContext: Context? = context?.applicationContext ?: context

    /** Registered on the application by JpApplication; one instance for register and unregister. */
    open val activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks by lazy { createLifecycleCallbacks() }

    /**
     * The callbacks for the application to register, or null for a manager that registers its own
     * (the consent SDK's, once the SDK is ready), so no callback runs twice.
     */
    fun activityLifecycleCallbacks(): Application.ActivityLifecycleCallbacks? =
        if (registersOwnCallbacks) null else activityLifecycleCallbacks

    /**
     * A subclass that hooks lifecycle events itself sets this to true, and
     * activityLifecycleCallbacks() then returns null.
     */
    protected open val registersOwnCallbacks: Boolean = false

    /**
     * Every callback here does nothing; a subclass overrides this to react to lifecycle events.
     */
    open fun createLifecycleCallbacks(): Application.ActivityLifecycleCallbacks =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            // This is the callbacks object's no-op, not the manager's onActivityResumed of the
            // same name, which the default callbacks never call.
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }

    // The six consents

    open fun isConsentDependentBannerAdsEnabled(): Boolean = false

    open fun isExternalWebContentEnabled(): Boolean = false

    open fun isFirebaseAnalyticsEnabled(): Boolean = false

    open fun isFirebasePerformanceEnabled(): Boolean = false

    open fun isGemiusCookiesEnabled(): Boolean = false

    open fun isSendingTrackingInfoToSnowplowEnabled(): Boolean = false

    /** Tracking under the device's own id needs the tracking consent. */
    fun isConsentGiven(): Boolean = isSendingTrackingInfoToSnowplowEnabled()

    /** External web content (embeds) may load. */
    fun hasConsent(): Boolean = isExternalWebContentEnabled()

    // The consent dialog

    open fun showCmp(contextReference: WeakReference<Context?>) = Unit

    // Observers told when the consents change

    open fun addObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) =
        addConsentsUpdatedListener(consentsHaveBeenUpdatedInterface)

    open fun removeObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) =
        removeConsentsUpdatedListener(consentsHaveBeenUpdatedInterface)

    /**
     * No-op hooks. A subclass that keeps observers overrides these two, and every add and remove
     * call ends up here.
     */
    open fun addConsentsUpdatedListener(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) = Unit

    open fun removeConsentsUpdatedListener(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) = Unit

    /**
     * register and registerListener both go through addObserver, so overriding addObserver changes
     * both of them.
     */
    fun register(observer: ConsentsHaveBeenUpdatedInterface) = addObserver(observer)

    fun unregister(observer: ConsentsHaveBeenUpdatedInterface) = removeObserver(observer)

    fun registerListener(observer: ConsentsHaveBeenUpdatedInterface) = addObserver(observer)

    fun unregisterListener(observer: ConsentsHaveBeenUpdatedInterface) = removeObserver(observer)

    /** A resumed screen that reacts to consent changes is told about them until it pauses. */
    fun onActivityResumed(activity: Activity) {
        (activity as? ConsentsHaveBeenUpdatedInterface)?.let { addObserver(it) }
    }

    /**
     * Mirrors onActivityResumed; an activity that does not implement the interface is ignored.
     */
    fun onActivityPaused(activity: Activity) {
        (activity as? ConsentsHaveBeenUpdatedInterface)?.let { removeObserver(it) }
    }

    /** Applies the stored consents to the analytics and performance SDKs. */
    fun checkConsents(@Suppress("UNUSED_PARAMETER") activity: Activity) {
        // Reads both consents at call time, so Firebase follows a change only after this runs
        // again; the activity argument is not used.
        Firebase.analytics.setAnalyticsCollectionEnabled(isFirebaseAnalyticsEnabled())
        FirebasePerformance.getInstance().isPerformanceCollectionEnabled = isFirebasePerformanceEnabled()
    }

    // Text for the debug screen

    open suspend fun getGdprConsentString(): String = ""

    /**
     * By default consentStatus returns whatever getGdprConsentString gives, which is empty unless
     * a subclass overrides one of them.
     */
    open suspend fun fetchMockConsentState(): String = getGdprConsentString()

    suspend fun consentStatus(): String = fetchMockConsentState()
}
