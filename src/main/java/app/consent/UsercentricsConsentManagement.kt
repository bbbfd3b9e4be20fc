/*
 * Keeps six consent flags in private SharedPreferences, fills them from the Usercentrics SDK, and
 * lets the rest of the app read them and subscribe to changes. Construction starts the SDK in the
 * background and registers activity lifecycle callbacks that react when the article list screen is
 * created. showCmp leads through displayCmp to showFirstLayer, whose banner callback calls
 * waitAndUpdateConsents; that path checks service consents, writes the flags and then notifies
 * observers. The is*Enabled checks only read the stored flags, so they return whatever the last
 * write left, even while the SDK is not ready. SDK callbacks are bridged to suspend functions with
 * suspendCoroutine, and many failures are logged to Crashlytics and turned into empty or false
 * results.
 */
package app.consent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import dk.jp.android.BuildConfig
import dk.jp.android.R
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.errors.UsercentricsError
import com.usercentrics.sdk.v2.settings.data.UsercentricsService
import com.usercentrics.sdk.CmpFacade
import com.usercentrics.sdk.c_2
import consent.AbstractConsentManagement
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import com.usercentrics.sdk.e0_2
import com.usercentrics.sdk.e_2
import com.usercentrics.sdk.j0_2
import com.usercentrics.sdk.l0_2
import com.usercentrics.sdk.m_2
import com.usercentrics.sdk.n_2
import com.usercentrics.sdk.o_2
import com.usercentrics.sdk.r0_2
import com.usercentrics.sdk.u0_2
import com.usercentrics.sdk.u_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import util.ConsentState
import app.analytics.getCoroutineScope
import app.analytics.DeviceInformationLocator
import util.consentStateOf
import util.isConsentGiven
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Passing a null context skips SDK start-up and leaves preferences null, so every read returns
 * UNINITIALIZED and every write is dropped.
 */
class UsercentricsConsentManagement(context: Context?) : AbstractConsentManagement(context) {

    /**
     * Counts the reloads done by retryLoad, which stops once the value reaches 2; displayCmp with
     * refresh true sets it back to 0.
     */
    private val retryCount = MutableStateFlow(0)

    /** initUsercentrics registers the lifecycle callbacks (once). */
    override val registersOwnCallbacks: Boolean = true

    /**
     * Guards registration so a second call to initUsercentrics on the same instance does not
     * register the callbacks again; it is declared above the init block, so it already exists when
     * that block runs.
     */
    private val callbacksRegistered = AtomicBoolean(false)

    // Runs before the preferences and the observer collection are set up.
    init { initUsercentrics(context) }

    /**
     * Holds the six consent flags as booleans under fixed keys; it is null when no context was
     * given.
     */
    private val preferences: SharedPreferences? = context?.getSharedPreferences("UsercentricsConsentManagement", Context.MODE_PRIVATE)

    /**
     * Observers are held weakly so a registered screen can still be collected. The synchronized
     * wrapper locks single calls only, so the iterations below take the lock explicitly.
     */
    private val observers = Collections.synchronizedCollection(ArrayList<WeakReference<ConsentsHaveBeenUpdatedInterface>>())

    /**
     * Each read of this property builds a new callbacks object; the object registered is the one
     * read in initUsercentrics.
     */
    override val activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks get() = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            // Only the article list screen opens the banner, with refresh false so retryCount
            // is left as it is.
            if (activity !is ArticleListActivity) return
            if (!BuildConfig.usercentricsEnabled) return
            JPLog.logDebug("UsercentricsConsentManagement", "ActivityLifecycleCallbacks before Usercentrics.isReady")
            // The first layer shows while the SDK still asks for consent; otherwise the stored
            // consents are brought up to date.
            j0_2.c(ReadyStatusHandler(this@UsercentricsConsentManagement, activity), ErrorHandler(this@UsercentricsConsentManagement))
        }

        override fun onActivityStarted(activity: Activity) = Unit

        override fun onActivityResumed(activity: Activity) = Unit

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    /**
     * Returns null for null or empty tags. Otherwise the event name comes back in a list if it is
     * given and present among the tags. Example: tags ["a","b"] with event "a" gives ["a"], and
     * event "c" or null gives [].
     */
    suspend fun trackEvent(eventName: String?, consentedTags: List<String>?): Any? = coroutineScope {
        JPLog.logDebug("UsercentricsConsentManagement", "trackEvent(eventName: $eventName, consentedTags: $consentedTags)")
        if (consentedTags.isNullOrEmpty()) return@coroutineScope null
        updateConsents(consentedTags.toSet(), listOfNotNull(eventName))
    }

    /**
     * Writes all six flags from the first list of params, then reports whether event is in that
     * list. Null params writes all six as not given and returns false.
     */
    suspend fun sendConsentEvent(event: String?, params: Pair<List<String>, List<String>>?): Any? = coroutineScope {
        JPLog.logDebug("UsercentricsConsentManagement", "sendConsentEvent($event, $params)")
        sendUserData(params)
        params?.first?.contains(event) == true
    }

    /**
     * Starts a new scope on Default that is not tied to any lifecycle, so the caller returns
     * before the flags are written.
     */
    internal fun waitAndUpdateConsents() {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            awaitReady()
        }
    }

    /**
     * The body runs in a child coroutine that resumes the outer suspendCoroutine when done, so
     * awaitReady returns only after the flags are written and notifyObservers has been started.
     */
    private suspend fun awaitReady() {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                launch(Dispatchers.Default) {
                    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() before Usercentrics.getUsercentricsConsents")
                    // The order matters: preferences are written before observers are told to
                    // re-read them. The SDK's services are mapped to the six consents.
                    val services = j0_2.a().f().b()
                    // The same list goes in as both halves of the pair, so loadServices filters
                    // owners and checks consents against one list.
                    updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated(Pair(services, services))
                    continuation.resume(Unit)
                }
            }
        }
    }

    /**
     * Only the error callback is invoked, with the error; the ready-status callback passed in is
     * not called here.
     */
    internal suspend fun onUsercentricsError(usercentricsError: UsercentricsError, uCReadyStatus: (UsercentricsReadyStatus) -> Unit, error: (UsercentricsError) -> Unit) {
        coroutineScope {
            JPLog.logDebug("UsercentricsConsentManagement", "onUsercentricsError: $usercentricsError")
            error(usercentricsError)
        }
    }

    /**
     * Suspends until the j0_2.c call answers on one of its two callbacks. Each path resumes the
     * continuation once, after the matching callback has run.
     */
    private suspend fun updateUserConsents(onUsercentricsSuccess: (UsercentricsReadyStatus) -> Unit, error: (UsercentricsError) -> Unit) {
        coroutineScope {
            // When disabled or offline this returns at once without calling either callback.
            if (BuildConfig.usercentricsEnabled && NetworkConnectivityMonitor.isConnected()) {
                suspendCoroutine<Unit> { continuation ->
                    launch(Dispatchers.IO) {
                        j0_2.c({ uCReadyStatus: UsercentricsReadyStatus ->
                            JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsents() usercentricsIsReady")
                            onUsercentricsSuccess(uCReadyStatus)
                            continuation.resume(Unit)
                        }, { usercentricsError: UsercentricsError ->
                            launch {
                                onUsercentricsError(usercentricsError, onUsercentricsSuccess, error)
                                continuation.resume(Unit)
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Splits the ready status's consents by status into given and not-given template ids. Example:
     * consents A (given) and B (not given) give ([A], [B]). An SDK error, a thrown exception or a
     * disabled build each give two empty lists.
     */
    suspend fun fetchConsentData(): Pair<List<String>, List<String>> = coroutineScope {
        if (BuildConfig.usercentricsEnabled) {
            suspendCoroutine<Pair<List<String>, List<String>>> { continuation ->
                try {
                    JPLog.logDebug("UsercentricsConsentManagement", "getUsercentricsConsentData() before Usercentrics.isReady")
                    j0_2.c({ uCReadyStatus: UsercentricsReadyStatus ->
                        val consents = uCReadyStatus.consents
                        continuation.resume(Pair(consents.filter { it.status }.map { it.templateId }, consents.filterNot { it.status }.map { it.templateId }))
                    }, { usercentricsError: UsercentricsError ->
                        JPLog.logDebug("UsercentricsConsentManagement", "getUsercentricsConsentData() $usercentricsError")
                        continuation.resume(Pair(emptyList(), emptyList()))
                    })
                } catch (e: Exception) {
                    JPLog.logException(Firebase.crashlytics, "UsercentricsConsentManagement", e)
                    continuation.resume(Pair(emptyList(), emptyList()))
                }
            }
        } else Pair(emptyList(), emptyList())
    }

    // Returns UNINITIALIZED when no value has been stored for the key yet.
    fun readConsent(preferences: SharedPreferences?, key: String?): ConsentState {
        if (preferences == null) {
            return ConsentState.UNINITIALIZED
        }
        return try {
            // A value under the key that is not a boolean makes getBoolean throw
            // ClassCastException; that, like any other exception, is logged and read as
            // UNINITIALIZED.
            if (preferences.contains(key)) consentStateOf(preferences.getBoolean(key, false)) else ConsentState.UNINITIALIZED
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, "UsercentricsConsentManagement", e.fillInStackTrace())
            ConsentState.UNINITIALIZED
        }
    }

    /**
     * Each read helper looks up one fixed key. The key strings must match the ones the setters
     * below write and the ones sendUserData tests for.
     */
    fun readFirebasePerformance() = readConsent(preferences, "FirebasePerformance")

    fun readSendingTrackingInfoToSnowplow() = readConsent(preferences, "SendingTrackingInfoToSnowplow")

    fun readFirebaseAnalytics() = readConsent(preferences, "FirebaseAnalytics")

    fun readGemiusCookies() = readConsent(preferences, "GemiusCookies")

    fun readExternalWebContent() = readConsent(preferences, "ExternalWebContent")

    fun readConsentDependentBannerAds() = readConsent(preferences, "ConsentDependentBannerAds")

    /**
     * The setters reduce the state to a boolean with isConsentGiven before storing it, so reading
     * back yields consentStateOf of that boolean and never UNINITIALIZED. apply() updates the
     * in-memory value at once and writes to disk later.
     */
    private fun setFirebasePerformance(value: ConsentState) { preferences ?.edit() ?.putBoolean("FirebasePerformance", isConsentGiven(value)) ?.apply() }

    private fun setSendingTrackingInfoToSnowplow(value: ConsentState) { preferences ?.edit() ?.putBoolean("SendingTrackingInfoToSnowplow", isConsentGiven(value)) ?.apply() }

    private fun setFirebaseAnalytics(value: ConsentState) { preferences ?.edit() ?.putBoolean("FirebaseAnalytics", isConsentGiven(value)) ?.apply() }

    private fun setGemiusCookies(value: ConsentState) { preferences ?.edit() ?.putBoolean("GemiusCookies", isConsentGiven(value)) ?.apply() }

    private fun setExternalWebContent(value: ConsentState) { preferences ?.edit() ?.putBoolean("ExternalWebContent", isConsentGiven(value)) ?.apply() }

    private fun setConsentDependentBannerAds(value: ConsentState) { preferences ?.edit() ?.putBoolean("ConsentDependentBannerAds", isConsentGiven(value)) ?.apply() }

    /**
     * Each is*Enabled check below reads only the stored flag, so it reflects the last write and
     * never waits for the SDK. The log line shows both the raw state and the boolean it was turned
     * into.
     */
    override fun isConsentDependentBannerAdsEnabled(): Boolean {
        val consentState = readConsentDependentBannerAds()
        val enabled = isConsentGiven(consentState)
        JPLog.logDebug("UsercentricsConsentManagement", "checking isConsentDependentBannerAdsEnabled(): $consentState, handled as $enabled")
        return enabled
    }

    override fun isExternalWebContentEnabled(): Boolean {
        val consentState = readExternalWebContent()
        val enabled = isConsentGiven(consentState)
        JPLog.logDebug("UsercentricsConsentManagement", "checking isExternalWebContentEnabled(): $consentState, handled as $enabled")
        return enabled
    }

    override fun isFirebaseAnalyticsEnabled(): Boolean {
        val consentState = readFirebaseAnalytics()
        val enabled = isConsentGiven(consentState)
        JPLog.logDebug("UsercentricsConsentManagement", "checking isFirebaseAnalyticsEnabled(): $consentState, handled as $enabled")
        return enabled
    }

    override fun isFirebasePerformanceEnabled(): Boolean {
        val consentState = readFirebasePerformance()
        val enabled = isConsentGiven(consentState)
        JPLog.logDebug("UsercentricsConsentManagement", "checking isFirebasePerformanceEnabled(): $consentState, handled as $enabled")
        return enabled
    }

    override fun isGemiusCookiesEnabled(): Boolean {
        val consentState = readGemiusCookies()
        val enabled = isConsentGiven(consentState)
        JPLog.logDebug("UsercentricsConsentManagement", "checking isGemiusCookiesEnabled(): $consentState, handled as $enabled")
        return enabled
    }

    override fun isSendingTrackingInfoToSnowplowEnabled(): Boolean {
        val consentState = readSendingTrackingInfoToSnowplow()
        val enabled = isConsentGiven(consentState)
        JPLog.logDebug("UsercentricsConsentManagement", "checking isSendingTrackingInfoToSnowplowEnabled(): $consentState, handled as $enabled")
        return enabled
    }

    /**
     * Keeps, in order, the event names found in consentedTags. A null consentedTags filters out
     * every name, null eventNames gives null, and duplicates in eventNames are kept.
     */
    suspend fun updateConsents(consentedTags: Set<String?>?, eventNames: List<String?>?): Any? = coroutineScope {
        eventNames?.filter { consentedTags?.contains(it) == true }
    }

    /**
     * Delegates with refresh true, so retryCount starts from 0 for any retries that follow.
     */
    override fun showCmp(contextReference: WeakReference<Context?>) { displayCmp(contextReference, true) }

    /**
     * There is no duplicate check: adding the same observer twice makes notifyObservers call it
     * twice.
     */
    override fun addObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) {
        synchronized(observers) {
            observers.add(WeakReference(consentsHaveBeenUpdatedInterface))
        }
    }

    /**
     * Runs on a new Main scope and returns at once. The consent-chosen mark is set before
     * observers are called, and only when applicationContext is not null.
     */
    fun notifyObservers() {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
            if (applicationContext != null) {
                DeviceInformationLocator(applicationContext).deviceInformation.setConsentChosen(true)
            }
            synchronized(observers) {
                // Cleared references are skipped here but stay in the collection. The lock is held
                // only while child coroutines are launched on Default.
                observers.forEach { observerReference ->
                    val observer = observerReference.get()
                    if (observer != null) {
                        launch(Dispatchers.Default) {
                            observer.handleConsentUpdate()
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every entry for the observer, so duplicates added earlier are all removed.
     */
    override fun removeObserver(consentsHaveBeenUpdatedInterface: ConsentsHaveBeenUpdatedInterface) {
        synchronized(observers) {
            // A new WeakReference never equals a stored one, so match on the referent.
            observers.removeAll { it.get() === consentsHaveBeenUpdatedInterface }
        }
    }

    /**
     * Returns without doing anything for a null context or a build with the SDK turned off. If the
     * application context is not an Application, as? gives null and nothing is registered,
     * although callbacksRegistered is already set.
     */
    private fun initUsercentrics(applicationContext: Context?) {
        applicationContext ?: return
        if (!BuildConfig.usercentricsEnabled) return
        // Registered at once (not after the SDK answers), so the screen being created now gets its
        // callback; the callback itself waits for the SDK and shows nothing when it fails (offline).
        if (callbacksRegistered.compareAndSet(false, true)) {
            (applicationContext.applicationContext as? Application)?.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        }
        // Calls the two-argument overload, which only launches its work and returns, then waits
        // through updateUserConsents; both callbacks passed here just log.
        applicationContext.getCoroutineScope().launch(Dispatchers.Default) {
            // The SDK is started with the app's settings before anything waits for it.
            initUsercentrics(applicationContext, this)
            updateUserConsents({
                JPLog.logDebug("UsercentricsConsentManagement", "usercentricsIsReady initOurServers")
            }, { usercentricsError ->
                JPLog.logDebug("UsercentricsConsentManagement", "initUsercentrics $usercentricsError")
            })
        }
    }

    /**
     * displayCmp calls this from a Main coroutine. It returns without showing anything when the
     * build disables the SDK, the context is gone, or building the banner throws; a throw is
     * logged.
     */
    internal fun showFirstLayer(contextReference: WeakReference<Context?>) {
        if (!BuildConfig.usercentricsEnabled) return

        val banner = try {
            val context = contextReference.get() ?: return

            // A missing toolbar drawable leaves imageSource and logoConfig null, so the banner is
            // built without a logo.
            val drawableToolbarImage = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.toolbar_image)
            val imageSource = drawableToolbarImage?.let { r0_2.a_2(it) }
            val logoConfig = if (imageSource == null) null else o_2.b_2(
                imageSource,
                e0_2.CENTER,
                try {
                    // When the dimension cannot be read as a float, the exception is logged and
                    // null is passed instead.
                    androidx.core.content.res.ResourcesCompat.getFloat(context.resources, R.dimen.usercentrics_image_height)
                } catch (e: Exception) {
                    JPLog.logException(Firebase.crashlytics, "UsercentricsConsentManagement", e, "")
                    null
                }
            )

            val layoutStyleSettings = u0_2.b_2(u_2.CENTER)

            val firstLayerStyleSettings = m_2(layoutStyleSettings, logoConfig, null, null, null, null, null, null)

            val generalStyleSettings = n_2(null, null, null, null, null, null, null, null, imageSource, null, null)

            val bannerSettings = e_2(generalStyleSettings, firstLayerStyleSettings, null, null)

            // The last expression of the try becomes the banner value; a return inside the try
            // leaves the whole method.
            l0_2(context, bannerSettings)
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, "UsercentricsConsentManagement", e)
            return
        }

        try {
            // The lambda passed to banner.k calls waitAndUpdateConsents, which returns at once and
            // refreshes the flags in the background.
            banner.k {
                JPLog.logDebug("UsercentricsConsentManagement", "usercentricsIsReadySoShowCMP showFirstLayer before updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated()")
                waitAndUpdateConsents()
            }
        } catch (e: Exception) {
            try {
                JPLog.logException(Firebase.crashlytics, "UsercentricsConsentManagement", e)
            } catch (loggingException: Exception) {
                JPLog.logException(Firebase.crashlytics, "UsercentricsConsentManagement", loggingException)
            }
        }
    }

    /**
     * All six flags are written, each true only when its key appears in the first list; the second
     * list is ignored. Example: first = ["GemiusCookies"] stores true for GemiusCookies and false
     * for the other five.
     */
    suspend fun sendUserData(params: Pair<List<String>, List<String>>?) {
        coroutineScope {
            JPLog.logDebug("UsercentricsConsentManagement", "sendUserData(purposes: $params)")
            val consentedServices = params?.first.orEmpty()
            setFirebasePerformance(consentStateOf("FirebasePerformance" in consentedServices))
            setSendingTrackingInfoToSnowplow(consentStateOf("SendingTrackingInfoToSnowplow" in consentedServices))
            setFirebaseAnalytics(consentStateOf("FirebaseAnalytics" in consentedServices))
            setGemiusCookies(consentStateOf("GemiusCookies" in consentedServices))
            setExternalWebContent(consentStateOf("ExternalWebContent" in consentedServices))
            setConsentDependentBannerAds(consentStateOf("ConsentDependentBannerAds" in consentedServices))
        }
    }

    /**
     * With the SDK disabled, returns a text naming the flag. Otherwise it waits for a j0_2.c
     * callback. On ready it appends a newline and the Pair text of fetchConsentData, such as ([A],
     * [B]); on error it appends the error's text. The launches use this function's coroutineScope,
     * so it returns only after the text is resumed.
     */
    override suspend fun getGdprConsentString(): String = coroutineScope {
        if (!BuildConfig.usercentricsEnabled) {
            return@coroutineScope "BuildConfig.usercentricsEnabled: ${BuildConfig.usercentricsEnabled}"
        }
        suspendCoroutine<String> { continuation ->
            var info = "Consent information:"
            JPLog.logDebug("UsercentricsConsentManagement", "getGDPRConsentString() before Usercentrics.isReady")
            j0_2.c({ uCReadyStatus: UsercentricsReadyStatus ->
                launch {
                    info += "\n${fetchConsentData()}"
                    continuation.resume(info)
                }
            }, { usercentricsError: UsercentricsError ->
                launch {
                    onUsercentricsError(usercentricsError, {}, {})
                    info += "\n$usercentricsError"
                    continuation.resume(info)
                }
            })
        }
    }

    /**
     * On ready it switches to Dispatchers.Main to show the first layer. On error it runs
     * onUsercentricsError in a fresh Default scope, which logs the error and calls the trailing
     * lambda.
     */
    private fun displayCmp(contextReference: WeakReference<Context?>, refresh: Boolean) {
        if (!BuildConfig.usercentricsEnabled) return
        if (refresh) {
            // Only an explicit request resets retryCount; lifecycle-triggered displays keep it.
            retryCount.value = 0
        }
        JPLog.logDebug("UsercentricsConsentManagement", "showCMP before Usercentrics.isReady")
        j0_2.c({ usercentricsIsReadySoShowCMP: UsercentricsReadyStatus ->
            JPLog.logDebug("UsercentricsConsentManagement", "showCMP before usercentricsIsReadySoShowCMP")
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
                showFirstLayer(contextReference)
            }
        }, { usercentricsError: UsercentricsError ->
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
                onUsercentricsError(usercentricsError, { displayCmp(contextReference, true) }) {}
            }
        })
    }


    /**
     * Set only by updateUserConsentsAndInformObserversForConsentsHaveBeenUpdatedSuspend after the
     * SDK is ready. It stays as two empty lists until then, or when reading fails.
     */
    var userConsents: Pair<List<Any?>, List<Any?>> = Pair(emptyList(), emptyList())
        private set

    /**
     * Returns right after launching, before the SDK is initialized; the nested launch moves
     * initialize and the following consent read onto Dispatchers.IO.
     */
    suspend fun initUsercentrics(
        applicationContext: Context,
        backgroundScope: CoroutineScope
    ) {
        backgroundScope.launch {
            val usercentricsOptions = UsercentricsOptions("YOUR_USERCENTRICS_SETTINGS_ID")
            usercentricsOptions.k("en")
            usercentricsOptions.l(c_2.NONE)

            launch(Dispatchers.IO) {
                JPLog.logDebug(
                    "UsercentricsConsentManagement",
                    "before Usercentrics.initialize(applicationContext, usercentricsOptions)"
                )
                Usercentrics.initialize(applicationContext, usercentricsOptions)
                JPLog.logDebug(
                    "UsercentricsConsentManagement",
                    "initUsercentrics before updateUserConsentsAndInformObserversForConsentsHaveBeenUpdatedSuspend()"
                )
                // Runs only after initialize has returned, in the same coroutine.
                updateUserConsentsAndInformObserversForConsentsHaveBeenUpdatedSuspend()
            }
        }
    }

    /**
     * On an SDK error it stops without touching userConsents or observers. Otherwise it stores the
     * pair and waits until every observer has handled the update.
     */
    private suspend fun updateUserConsentsAndInformObserversForConsentsHaveBeenUpdatedSuspend() {
        if (awaitUsercentricsReady() != null) return
        userConsents = getUsercentricsConsentData()
        informObserversForConsentsHaveBeenUpdated()
    }

    // Returns the error reported by the SDK, or null once it is ready.
    private suspend fun awaitUsercentricsReady(): UsercentricsError? = coroutineScope {
        // The error fallback writes this before the continuation resumes, so the value read after
        // suspendCoroutine is the error, or null when isReady succeeded.
        var usercentricsErrorOrNull: UsercentricsError? = null
        suspendCoroutine<Unit> { continuation ->
            Usercentrics.isReady(
                { continuation.resume(Unit) },
                { usercentricsError: UsercentricsError ->
                    launch(Dispatchers.Default) {
                        handleUsercentricsError(
                            usercentricsError,
                            {
                                usercentricsErrorOrNull = usercentricsError
                                continuation.resume(Unit)
                            },
                            { }
                        )
                    }
                }
            )
        }
        usercentricsErrorOrNull
    }

    // Falls back to empty consent lists whenever the data cannot be read.
    private suspend fun getUsercentricsConsentData(): Pair<List<Any?>, List<Any?>> = coroutineScope {
        suspendCoroutine { continuation ->
            Usercentrics.isReady(
                {
                    JPLog.logDebug(
                        "UsercentricsConsentManagement",
                        "getUsercentricsConsentData() before launch(Dispatchers.Default)"
                    )
                    // Work after readiness moves to Default. Each failure path, inner or outer,
                    // resumes with two empty lists, so an exception does not leave the caller
                    // suspended.
                    launch(Dispatchers.Default) {
                        try {
                            val usercentricsSdk = Usercentrics.instance
                            try {
                                val consents = usercentricsSdk.g()
                                val allConsents = usercentricsSdk.f().b()
                                // The first half comes from g() and the second from f().b(), both
                                // called on the SDK instance.
                                continuation.resume(Pair(consents, allConsents))
                                JPLog.logDebug("UsercentricsConsentManagement", "getUsercentricsConsentData() done")
                            } catch (e: Exception) {
                                JPLog.logException(Firebase.crashlytics, "UsercentricsConsentManagement", e)
                                continuation.resume(Pair(emptyList(), emptyList()))
                            }
                        } catch (e: Exception) {
                            JPLog.logException(Firebase.crashlytics, "UsercentricsConsentManagement", e)
                            continuation.resume(Pair(emptyList(), emptyList()))
                        }
                    }
                },
                { usercentricsError: UsercentricsError ->
                    launch(Dispatchers.Default) {
                        // The fallback resumes with two empty lists after the error is logged.
                        handleUsercentricsError(
                            usercentricsError,
                            { continuation.resume(Pair(emptyList(), emptyList())) },
                            { }
                        )
                    }
                }
            )
        }
    }

    /**
     * Looks up Crashlytics inside a try because Firebase.crashlytics can throw when Firebase is
     * not set up; a null instance is passed on to JPLog. Suspends until the error is logged and
     * both lambdas have run.
     */
    private suspend fun handleUsercentricsError(
        usercentricsError: UsercentricsError,
        fallback: suspend () -> Unit,
        afterFallback: suspend () -> Unit
    ) {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                launch(Dispatchers.Default) {
                    val crashlytics: FirebaseCrashlytics? = try {
                        Firebase.crashlytics
                    } catch (e: Exception) {
                        null
                    }
                    JPLog.logException(crashlytics, "UsercentricsConsentManagement", usercentricsError)
                    applyErrorFallback(fallback, afterFallback)
                    continuation.resume(Unit)
                }
            }
        }
    }

    /**
     * Runs fallback fully before afterFallback. Callers rely on fallback to resume their own
     * continuation.
     */
    private suspend fun applyErrorFallback(
        fallback: suspend () -> Unit,
        afterFallback: suspend () -> Unit
    ) {
        fallback()
        afterFallback()
    }

    /**
     * Copies the live observers under the lock, then calls each in its own child coroutine outside
     * it. Each failure is caught and logged, so one throwing observer does not cancel the others
     * through the shared coroutineScope. The function returns after all handlers finish.
     */
    private suspend fun informObserversForConsentsHaveBeenUpdated() {
        coroutineScope {
            synchronized(observers) { observers.mapNotNull { it.get() } }.forEach { observer ->
                launch {
                    try {
                        observer.handleConsentUpdate()
                    } catch (e: Exception) {
                        val crashlytics: FirebaseCrashlytics? = try {
                            Firebase.crashlytics
                        } catch (crashlyticsException: Exception) {
                            null
                        }
                        JPLog.logException(crashlytics, "UsercentricsConsentManagement", e)
                    }
                }
            }
        }
    }


    /**
     * Keeps the second-list entries whose e() equals ownerId, collects their non-null B() values
     * as ids, and checks those ids against the first list. Example: if no entry's e() equals
     * "marketing", the result is false without any check.
     */
    suspend fun loadServices(cmpConfig: Pair<List<UsercentricsService>, List<UsercentricsService>>, ownerId: String): Boolean {
        return withContext(Dispatchers.IO) {
            // the work runs in a child coroutine that resumes this call when done
            suspendCoroutine<Boolean> { continuation ->
                launch(Dispatchers.Default) {
                    val (allServices, services) = cmpConfig
                    val localServicesOwnerList = services.filter { it.e() == ownerId }

                    if (localServicesOwnerList.isEmpty()) {
                        continuation.resume(false)
                    } else {
                        val servicesListIds = localServicesOwnerList.mapNotNull { it.B() }.toSet()
                        continuation.resume(areAllConsentsGiven(servicesListIds, allServices))
                    }
                }
            }
        }
    }

    /**
     * Runs the same check as loadServices for a single identifier, without the owner filter.
     */
    private suspend fun checkConsent(identifier: String, activeBackendServiceList: List<UsercentricsService>): Boolean {
        return withContext(Dispatchers.IO) {
            suspendCoroutine<Boolean> { continuation ->
                launch(Dispatchers.Default) {
                    val consent = setOf(identifier).let { servicesIds ->
                        areAllConsentsGiven(servicesIds, activeBackendServiceList)
                    }
                    continuation.resume(consent)
                }
            }
        }
    }

    /**
     * Allows two runs per reset of retryCount: 0 becomes 1, 1 becomes 2, and at 2 the failure is
     * logged and nothing runs. When the body runs, errorFun is called in finally, either after
     * actionFun succeeds or after its exception is logged.
     */
    private suspend fun retryLoad(actionFun: suspend () -> Unit, errorFun: suspend () -> Unit) {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                launch {
                    //validate retry count
                    val crashlytics = try { Firebase.crashlytics } catch (e: Exception) { null }
                    retryCount.let { status ->
                        if (status.value >= 2) {
                            IllegalStateException("Usercentrics failed to load, retryStatus: ${status.value}, MAXIMUM_NUMBER_OF_RETRIES: 2").fillInStackTrace().let {
                                JPLog.logException(crashlytics, "UsercentricsConsentManagement", it)
                            }
                            continuation.resume(Unit)
                            return@launch
                        } else {
                            status.value = status.value + 1
                        }
                    }
                    try {

                        // Data is cleared through CmpFacade, and the one-argument initUsercentrics
                        // runs with the inherited applicationContext before actionFun.
                        CmpFacade.clearData()
                        initUsercentrics(applicationContext)
                        actionFun.invoke()

                    } catch (e: Exception) {
                        JPLog.logException(crashlytics, "UsercentricsConsentManagement", e)
                    } finally {
                        errorFun.invoke()
                        continuation.resume(Unit)
                    }
                }
            }
        }
    }

    /**
     * A null reference or a cleared activity gives a WeakReference to null, so showFirstLayer
     * returns without showing anything; showCmp also resets retryCount.
     */
    private fun CoroutineScope.launchOpenCmpDialog(activityWeakReference: WeakReference<Activity>?) {
        launch {
            showCmp(WeakReference<Context?>(activityWeakReference?.get()))
        }
    }

    /**
     * The ready-status callback does nothing here; only the error callback acts, by showing the
     * dialog again with refresh false.
     */
    private fun CoroutineScope.handleError(it: UsercentricsError, activityWeakReference: WeakReference<Activity>?) {
        launch {
            onUsercentricsError(
                it,
                {
                },
                {
                    // Refresh false leaves retryCount as it is.
                    displayCmp(WeakReference<Context?>(activityWeakReference?.get()), false)
                },
            )
        }
    }

    /**
     * The six flags are written one after another, and each check is awaited before its write.
     * notifyObservers runs only after all six, so observers read fresh values; it only starts
     * notification, so this returns before the handlers finish.
     */
    private suspend fun updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated(cmpConfig: Pair<List<UsercentricsService>, List<UsercentricsService>>) {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                launch {
                    val allServices = cmpConfig.first

                    // One owner-based check sets two flags: ConsentDependentBannerAds and
                    // ExternalWebContent both take the result for owner "marketing".
                    loadServices(cmpConfig, "marketing").let { consent ->
                        setConsentDependentBannerAds(consentStateOf(consent))
                        setExternalWebContent(consentStateOf(consent))
                    }
                    // Each remaining flag takes the result of the check for a single template id
                    // against allServices.
                    checkConsent("rycTeqVoOiZm", allServices).let { consent ->
                        setGemiusCookies(consentStateOf(consent))
                    }
                    checkConsent("uNl9XGnZC", allServices).let { consent ->
                        setFirebaseAnalytics(consentStateOf(consent))
                    }
                    checkConsent("2rhWushaj", allServices).let { consent ->
                        setFirebasePerformance(consentStateOf(consent))
                    }
                    checkConsent("1QS3Ube6c", allServices).let { consent ->
                        setSendingTrackingInfoToSnowplow(consentStateOf(consent))
                    }
                    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() before informObserversForConsentsHaveBeenUpdated()")
                    notifyObservers()
                    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() after informObserversForConsentsHaveBeenUpdated()")
                    continuation.resume(Unit)
                }
            }
        }
    }

    /**
     * True when every consent the SDK holds for the given template ids is given (ConsentCheckRunner).
     */
    @Suppress("UNUSED_PARAMETER")
    private suspend fun areAllConsentsGiven(servicesIds: Set<String>, services: List<UsercentricsService>): Boolean =
        coroutineScope { ConsentCheckRunner(servicesIds, j0_2.a().g()).run(this) }
}
