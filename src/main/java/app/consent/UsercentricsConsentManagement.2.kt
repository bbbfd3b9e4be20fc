package app.consent

import android.app.Activity
import app.analytics.consentStateOf
import app.banner.CmpFacade
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.usercentrics.sdk.errors.UsercentricsError
import com.usercentrics.sdk.v2.settings.data.UsercentricsService
import dk.jp.common.JPLog
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsercentricsConsentManagement {

    /**
     * Pair.first is the full service list that consent is checked against, and second is searched
     * for services owned by ownerId.
     */
    suspend fun loadServices(cmpConfig: Pair<List<UsercentricsService>, List<UsercentricsService>>, ownerId: String): Boolean {
        return withContext(Dispatchers.IO) {
            // the work runs in a child coroutine that resumes this call when done
            suspendCoroutine<Boolean> { continuation ->
                launch(Dispatchers.Default) {
                    val (allServices, services) = cmpConfig
                    val localServicesOwnerList = services.filter { it.e() == ownerId }

                    // With no owned services the result is false and the SDK callback is never
                    // called.
                    if (localServicesOwnerList.isEmpty()) {
                        continuation.resume(false)
                    } else {
                        // Entries whose B() is null are dropped, and the set collapses duplicate
                        // values.
                        val servicesListIds = localServicesOwnerList.mapNotNull { it.B() }.toSet()
                        continuation.resume(updateConsentsFromSDKCallback(servicesListIds, allServices))
                    }
                }
            }
        }
    }

    /**
     * This checks one identifier against the given list, and runs the same callback path as
     * loadServices.
     */
    private suspend fun checkConsentI(identifier: String, activeBackendServiceList: List<UsercentricsService>): Boolean {
        return withContext(Dispatchers.IO) {
            suspendCoroutine<Boolean> { continuation ->
                launch(Dispatchers.Default) {
                    val consent = setOf(identifier).let { servicesIds ->
                        updateConsentsFromSDKCallback(servicesIds, activeBackendServiceList)
                    }
                    continuation.resume(consent)
                }
            }
        }
    }

    private suspend fun retryLoad(actionFun: suspend () -> Unit, errorFun: suspend () -> Unit) {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                launch {
                    //validate retry count
                    val cr = try { Firebase.crashlytics } catch (e: Exception) { null }
                    // The counter is incremented before each attempt, so at most two attempts run.
                    // From 0, one attempt leaves 1 and another leaves 2, and the next call only
                    // logs and returns without calling actionFun or errorFun.
                    getCmpVisibility().let { status ->
                        if (status.value >= 2) {
                            IllegalStateException("Usercentrics failed to load, retryStatus: ${status.value}, MAXIMUM_NUMBER_OF_RETRIES: 2").fillInStackTrace().let {
                                JPLog.logException(cr, "UsercentricsConsentManagement", it)
                            }
                            continuation.resume(Unit)
                            return@launch
                        } else {
                            status.value = status.value + 1
                        }
                    }
                    //try - catch - finally frame
                    try {

                        // Data is cleared before the bridge is re-initialized and actionFun runs.
                        // Exceptions from these steps are logged and not rethrown.
                        CmpFacade.clearData()
                        initBridge(getContext())
                        actionFun.invoke()

                    } catch (e: Exception) {
                        JPLog.logException(cr, "UsercentricsConsentManagement", e)
                    } finally {
                        // errorFun runs after every attempt that got past the retry check, whether
                        // it succeeded or failed, before the caller resumes.
                        errorFun.invoke()
                        continuation.resume(Unit)
                    }
                }
            }
        }
    }

    private fun CoroutineScope.launchOpenCmpDialog(activityWeakReference: WeakReference<Activity>?) {
        launch {
            openCmpDialog(activityWeakReference)
        }
    }

    /**
     * rewoke does nothing here, and only finnaly acts, by showing the dialog again with false.
     */
    private fun CoroutineScope.handleError(it: UsercentricsError, activityWeakReference: WeakReference<Activity>?) {
        launch {
            onErrorBridge(
                it,
                rewoke = {
                },
                finnaly = {
                    showCmpBridge(activityWeakReference, false)
                },
            )
        }
    }

    /**
     * Every consent flag is set before observers are told, so they see the updated settings.
     */
    private suspend fun updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated(cmpConfig: Pair<List<UsercentricsService>, List<UsercentricsService>>) {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                launch {
                    val allServices = cmpConfig.first

                    // One marketing result drives both banner ads and external web content.
                    sendConsentEvent("marketing", cmpConfig).let { consent ->
                        setConsentDependentBannerAdsBridge(consentStateOf(consent))
                        setExternalWebContentBridge(consentStateOf(consent))
                    }
                    // These identifiers are checked against allServices only, not the second list.
                    trackEvent("rycTeqVoOiZm", allServices).let { consent ->
                        val analyticsEnabled = consentStateOf(consent)
                        setGemiusCookiesBridge(analyticsEnabled)
                    }
                    trackEvent("uNl9XGnZC", allServices).let { consent ->
                        val analyticsEnabled = consentStateOf(consent)
                        setFirebaseAnalyticsBridge(analyticsEnabled)
                    }
                    trackEvent("2rhWushaj", allServices).let { consent ->
                        val analyticsEnabled = consentStateOf(consent)
                        setFirebasePerformanceBridge(analyticsEnabled)
                    }
                    trackEvent("1QS3Ube6c", allServices).let { consent ->
                        val trackingEnabled = consentStateOf(consent)
                        setSendingTrackingInfoToSnowplowBridge(trackingEnabled)
                    }
                    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() before informObserversForConsentsHaveBeenUpdated()")
                    informObserversForConsentsHaveBeenUpdated()
                    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() after informObserversForConsentsHaveBeenUpdated()")
                    continuation.resume(Unit)
                }
            }
        }
    }
}
