/*
 * Sets up process-wide services when the Android application starts, and trims or releases them
 * when the system reports memory pressure or termination. The init block stores the instance and a
 * context getter in the companion, so code without a Context can read appContext once the
 * application object exists. onCreate sets an analytics user property, lets the superclass inject
 * the consent manager, registers that manager's lifecycle callbacks, and then configures Glide,
 * the image viewer, the tracker and, if enabled, ads. The memory callbacks forward to Glide, and
 * onTerminate unregisters the consent callbacks.
 */
package dk.jp.android.app

import android.app.Application
import android.content.Context
import android.net.TrafficStats
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import app.network.HttpClientProvider
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics
import app.AuthConstants
import consent.AbstractConsentManagement
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import dk.jp.common.JPLog
import environment.Environment
import tracker.Tracker
import trackerconfig.TrackerConfig
import app.analytics.CodeThrottle
import app.analytics.createScaledContext

@HiltAndroidApp(Application::class)
class JpApplication : Hilt_JpApplication() {

    @Inject
    lateinit var abstractConsentManagement: AbstractConsentManagement

    init {
        instance = this
        // A lambda is stored instead of the context itself because the base context is attached
        // only later, in attachBaseContext. Each read of appContext calls the lambda again.
        applicationContextGetter = { applicationContext }
    }

    companion object {
        lateinit var instance: JpApplication
            private set

        lateinit var applicationContextGetter: () -> Context
            private set

        /**
         * The app's one long-lived scope, for work that must outlive a screen.
         */
        val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        val backPressThrottle = CodeThrottle()

        /**
         * Appends three lines per adapter in the ad SDK's status map to one debug message. An
         * empty map logs only the header.
         */
        fun logInitializationStatus(initializationStatus: InitializationStatus) {
            val message = StringBuilder("initiation completed, status:")

            for (item in initializationStatus.adapterStatusMap) {
                val adapterStatus = item.value
                message.append("\n" + "key=" + item.key + ",\n" +
                        "adapterStatusDescription=" + adapterStatus.description + ",\n" +
                        "adapterStatusDescriptionInitializationState=" +
                        adapterStatus.initializationState)
            }

            JPLog.logDebug("MobileAds", message.toString())
        }

        val appContext: Context
            get() = applicationContextGetter.invoke()
    }

    /**
     * Returns null while injection has not yet filled the field. The isInitialized check avoids
     * the exception a lateinit read would throw.
     */
    private fun findConsentManager(): AbstractConsentManagement? {
        var consentManager: AbstractConsentManagement? = null
        try {
            if (this::abstractConsentManagement.isInitialized) {
                consentManager = abstractConsentManagement
            }
        } catch (ex: Exception) {
            // ignored; no consent manager is returned
        }
        return consentManager
    }

    override fun attachBaseContext(base: Context?) {
        // A null base stays null through the safe call and is passed on to super unchanged.
        super.attachBaseContext(base?.createScaledContext())
    }

    override fun onCreate() {
        Firebase.analytics.setUserProperty("app_language", "en")
        // Hilt injects fields during super.onCreate, so the consent manager lookup below must come
        // after this call.
        super.onCreate()
        findConsentManager()?.activityLifecycleCallbacks()?.let {
            registerActivityLifecycleCallbacks(it)
        }

        Glide.get(this).setMemoryCategory(MemoryCategory.LOW)
        // The image viewer (full-screen article images) loads through Glide, with the app's client:
        // it replaces Glide's URL loader, and the app's client follows the configured hosts.
        BigImageViewer.initialize(GlideImageLoader.with(appContext, HttpClientProvider.client()))
        // The SDK key comes from whichever environment is active.
        Tracker.start(TrackerConfig.create(applicationContext, Environment.ACTIVE.sdkKey()))
        if (AuthConstants.googleAdManager_enabled) {
            try {
                // The listener runs later, when initialization completes. Exceptions thrown by the
                // initialize call itself are reported to Crashlytics so that startup continues.
                MobileAds.initialize(this, OnInitializationCompleteListener {
                    logInitializationStatus(
                        it
                    )
                })
            } catch (ex: Exception) {
                JPLog.logException(Firebase.crashlytics, "MobileAds", ex, "initiation failed")
            }
        }
        val threadStatsTag = 0x2710
        // The tag applies only to the calling thread, here the main thread. It labels that
        // thread's socket traffic in network statistics.
        TrafficStats.setThreadStatsTag(threadStatsTag)
    }

    override fun onLowMemory() {
        // Clears Glide's in-memory caches before the platform handles the low-memory event.
        Glide.get(this).clearMemory()
        super.onLowMemory()
    }

    override fun onTerminate() {
        // Android calls onTerminate only in emulated processes, so on devices this cleanup does
        // not run.
        findConsentManager()?.activityLifecycleCallbacks()?.let {
            unregisterActivityLifecycleCallbacks(it)
        }
        super.onTerminate()
    }

    override fun onTrimMemory(level: Int) {
        // Passing the level lets Glide decide how much of its memory cache to drop.
        Glide.get(this).trimMemory(level)
        super.onTrimMemory(level)
    }
}
