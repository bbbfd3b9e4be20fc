/*
 * Produces a Firebase ID token for back-end calls and signs in anonymously when no user exists.
 * getIdToken runs fetchWithRetry on Dispatchers.IO. fetchWithRetry bounds anonymousSignInAttempt
 * with a 10-second timeout and falls back to one 5-second read. Each read goes through fetchToken
 * or fetchCachedToken, which wrap a launched IO child in a cancellable continuation. fetchToken
 * additionally drops tokens that isValidToken rejects for their exp or nbf claims. Failures are
 * logged to Crashlytics and surface as null.
 */
package app.auth3

import com.auth0.android.jwt.JWT
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import dk.jp.common.network.ExpiredFirebaseIdTokenException
import app.firebase.FirebaseProvider
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import java.util.Date

class FirebaseIdTokenProvider constructor(
    private val firebaseProvider: FirebaseProvider,
){
    private val tag: String = FirebaseIdTokenProvider::class.java.simpleName
    private val crashlytics: FirebaseCrashlytics = Firebase.crashlytics
    /**
     * timeout bounds the whole anonymousSignInAttempt chain; retryTimeout bounds only the single
     * fallback read in fetchWithRetry.
     */
    private val timeout = 10.0.toDuration(DurationUnit.SECONDS)
    private val retryTimeout = 5.0.toDuration(DurationUnit.SECONDS)


    /**
     * Resumes with whatever fetchWithRetry returns; fetchWithRetry catches its own exceptions and
     * yields null, so a failed chain reaches the caller as null.
     */
    suspend fun getIdToken(): String? = coroutineScope {
        suspendCancellableCoroutine<String?> { continuation ->
            val handler = CoroutineExceptionHandler { _, throwable ->
                JPLog.logException(crashlytics, tag, throwable, "")
                continuation.resume(null)
            }

            launch(Dispatchers.IO + handler) {
                continuation.resume(fetchWithRetry())
            }

            // Only a cancellation with a cause is logged; a plain cancel passes silently.
            continuation.invokeOnCancellation { throwable ->
                if (throwable != null) {
                    JPLog.logException(crashlytics, tag, throwable, "")
                }
            }
        }
    }

    /**
     * Resumes with a token that passed isValidToken, or null; anonymousSignInAttempt and the retry
     * in fetchWithRetry rely on this check.
     */
    private suspend fun fetchToken(forceRefresh: Boolean): String? = coroutineScope {
        suspendCancellableCoroutine<String?> { continuation ->
            val handler = CoroutineExceptionHandler { _, throwable ->
                JPLog.logException(crashlytics, tag, throwable, "")
                continuation.resume(null)
            }

            launch(Dispatchers.IO + handler) {
                val token = fetchValidToken(forceRefresh)
                continuation.resume(token)
            }

            continuation.invokeOnCancellation { throwable ->
                if (throwable != null) {
                    JPLog.logException(crashlytics, tag, throwable, "")
                }
            }
        }
    }

    /**
     * Same continuation wrapper around fetchCurrentToken, but without the expiry check, so an
     * expired token can come back from here.
     */
    private suspend fun fetchCachedToken(forceRefresh: Boolean): String? = coroutineScope {
        suspendCancellableCoroutine<String?> { continuation ->
            val handler = CoroutineExceptionHandler { _, throwable ->
                JPLog.logException(crashlytics, tag, throwable, "")
                continuation.resume(null)
            }

            launch(Dispatchers.IO + handler) {
                val token = fetchCurrentToken(forceRefresh)
                continuation.resume(token)
            }

            continuation.invokeOnCancellation { throwable ->
                if (throwable != null) {
                    JPLog.logException(crashlytics, tag, throwable, "")
                }
            }
        }
    }


    private suspend fun fetchValidToken(forceRefresh: Boolean): String? {
        val token = fetchCachedToken(forceRefresh)
        // A token that fails isValidToken is dropped, so callers see null rather than a token
        // about to expire.
        return if (token == null || !isValidToken(token)) {
            null
        } else {
            token
        }
    }

    /**
     * With forceRefresh true, Firebase fetches a new token from its server instead of returning
     * the cached one, which is why anonymousSignInAttempt tries false before true.
     */
    private suspend fun fetchCurrentToken(forceRefresh: Boolean): String? {
        return try {
            val user = firebaseProvider.firebaseAuth().currentUser
            // Yields null when nobody is signed in or the token is blank. Exceptions are logged
            // and also turn into null.
            user?.getIdToken(forceRefresh)?.await()
                ?.token
                ?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            JPLog.logException(crashlytics, tag, e, "")
            null
        }
    }


    /**
     * The whole sign-in chain gets 10 seconds. On a timeout or any other failure it is recorded,
     * and one 5-second read of the current token follows, so a call is bounded at about 15
     * seconds.
     */
    private suspend fun fetchWithRetry(): String? = try {
        withTimeout(timeout) {
            anonymousSignInAttempt()
        }
    } catch (e: Exception) {
        // fillInStackTrace resets the exception's stack to this point before logging; a
        // TimeoutCancellationException from withTimeout is an Exception, so timeouts land here
        // too.
        JPLog.logException(crashlytics, tag, e.fillInStackTrace())
        try {
            // The retry reads without forcing a refresh and still goes through the validity check
            // in fetchValidToken.
            withTimeout(retryTimeout) { fetchToken(false) }
        } catch (e: Exception) {
            JPLog.logException(crashlytics, tag, e, "")
            null
        }
    }


    /**
     * Order of attempts: the current token, then a forced refresh, then anonymous sign-in followed
     * by a re-read. An existing session is reused before a new anonymous user is created.
     */
    private suspend fun anonymousSignInAttempt(): String? {
        fetchToken(false)?.also { return it }
        fetchToken(true)?.also { return it }

        // A failed sign-in is logged and becomes null, so the chain moves on to the last-resort
        // read instead of throwing.
        val result = try {
            firebaseProvider.firebaseAuth().signInAnonymously().await()
        } catch (e: Exception) {
            JPLog.logException(crashlytics, tag, e, "")
            null
        }
        // A successful sign-in is followed by a plain read, which should now find the new
        // anonymous user's token.
        if (result != null) {
            fetchToken(false)?.also { return it }
        }
        // Last resort: a forced refresh returned without the expiry and not-before check, so a
        // token rejected by isValidToken can still come back here.
        return fetchCachedToken(true)
    }

    private fun isValidToken(token: String): Boolean {
        return try {
            // Now is read once, so both claim checks and the logged currentTimeMillis use the same
            // instant.
            val currentMillis: Long = System.currentTimeMillis()
            val currentDate = Date(currentMillis)
            // Required expiry margin. With now = 1,000,000 ms, expiresAt must be after 1,020,000
            // ms.
            val dateWith20Sec = Date(currentMillis + 20000L)
            val jwtToken = JWT(token)

            // The token must stay valid for at least another 20 seconds
            val expire = jwtToken.expiresAt
            // Not-before example: with now = 1,000,000 ms, an nbf of 1,000,500 ms fails because it
            // is not yet before now.
            val nBefore = jwtToken.notBefore
            // A missing exp or nbf claim counts as satisfied.
            val valid = (expire == null || expire.after(dateWith20Sec)) &&
                    (nBefore == null || nBefore.before(currentDate))

            // The clock and claim times are stored as Crashlytics keys so expired-token reports
            // show the skew.
            if(!valid){
                // Crashlytics custom keys stay attached to later reports, so these values go out
                // with the exception logged below.
                val crashlytics = Firebase.crashlytics
                crashlytics.setCustomKey("currentTimeMillis",currentMillis)
                jwtToken.expiresAt?.let {
                    crashlytics.setCustomKey("expiresAt",it.time)
                }
                jwtToken.notBefore?.let {
                    crashlytics.setCustomKey("notBefore",it.time)
                }

                // The exception is only logged, never thrown; the method still just returns false.
                val e = ExpiredFirebaseIdTokenException().fillInStackTrace()
                JPLog.logException(crashlytics, tag, e)
            }
            valid
        } catch (e: Exception) {
            // Any exception, for example from parsing a malformed token, is logged and counts as
            // invalid.
            JPLog.logException(crashlytics, tag, e, "")
            false
        }
    }
}
