package app.consent

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.errors.UsercentricsError
import dk.jp.android.features.consentManagement.ConsentsHaveBeenUpdatedInterface
import dk.jp.common.JPLog
import ec.c_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class UsercentricsConsentManagement {

    val consentsHaveBeenUpdatedObservers = mutableListOf<ConsentsHaveBeenUpdatedInterface>()

    /**
     * The first list comes from g() and the second from f().b(). Both are empty until the first
     * successful read, and again after any failed read.
     */
    var userConsents: Pair<List<Any?>, List<Any?>> = Pair(emptyList(), emptyList())
        private set

    /**
     * Returns as soon as the work is launched. Initialization and the first consent read finish
     * later on the background scope.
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
                updateUserConsentsAndInformObserversForConsentsHaveBeenUpdatedSuspend()
            }
        }
    }

    private suspend fun updateUserConsentsAndInformObserversForConsentsHaveBeenUpdatedSuspend() {
        // On an SDK error the update stops here, so userConsents keeps its previous value (empty
        // at first) and no observer is notified.
        if (awaitUsercentricsReady() != null) return
        userConsents = getUsercentricsConsentData()
        informObserversForConsentsHaveBeenUpdated()
    }

    // Returns the error reported by the SDK, or null once it is ready.
    private suspend fun awaitUsercentricsReady(): UsercentricsError? = coroutineScope {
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
                    // This launch is a child of the enclosing coroutineScope, so
                    // getUsercentricsConsentData does not return until this block has finished,
                    // even after the resume.
                    launch(Dispatchers.Default) {
                        try {
                            val usercentricsSdk = Usercentrics.instance
                            // The outer catch covers failures from Usercentrics.instance and the
                            // inner one covers the data reads. Each path still resumes with empty
                            // lists.
                            try {
                                val consents = usercentricsSdk.g()
                                val allConsents = usercentricsSdk.f().b()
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

    private suspend fun handleUsercentricsError(
        usercentricsError: UsercentricsError,
        fallback: suspend () -> Unit,
        afterFallback: suspend () -> Unit
    ) {
        coroutineScope {
            suspendCoroutine<Unit> { continuation ->
                launch(Dispatchers.Default) {
                    // Reading Firebase.crashlytics can itself throw. The error is then logged with
                    // a null instance rather than lost.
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

    private suspend fun applyErrorFallback(
        fallback: suspend () -> Unit,
        afterFallback: suspend () -> Unit
    ) {
        // The fallback always runs before afterFallback, and both finish before the caller's
        // continuation is resumed.
        fallback()
        afterFallback()
    }

    private suspend fun informObserversForConsentsHaveBeenUpdated() {
        coroutineScope {
            // Each observer runs in its own child coroutine, and its exceptions are caught, so one
            // failing observer neither cancels the others nor skips them. The scope waits for all
            // of them.
            consentsHaveBeenUpdatedObservers.forEach { observer ->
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
}
