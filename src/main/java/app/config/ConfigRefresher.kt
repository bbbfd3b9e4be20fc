package app.config

import dk.jp.common.JPLog
import app.firebase.FirebaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.seconds

class ConfigRefresher(
    private val firebaseProvider: FirebaseProvider,
    private val appUpdateRepository: AppUpdateRepository,
    private val statusMessageRepository: StatusMessageRepository,
    private val subscriptionMatrixRepository: SubscriptionMatrixRepository,
) {
    private val fetchTimeout = 20.seconds

    /**
     * Fetches remote config in the background, then refreshes update info, status message and subscription matrix
     */
    fun start() {
        // This scope has no Job, so the work is never cancelled with any caller.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            // Suspends until fetch-and-activate finishes or times out, so the reads below can see
            // newly activated values.
            fetchRemoteConfigs()
            // These three calls each launch their own coroutine and return at once; they run in
            // parallel and are not awaited.
            appUpdateRepository.fetchUpdateInfo()
            statusMessageRepository.fetchStatusMessage()
            subscriptionMatrixRepository.fetchSubscriptionMatrix()
        }
    }

    /**
     * Fetch remote configs with a timeout, and return the result.
     */
    suspend fun fetchRemoteConfigs() = coroutineScope {
        // fetchWithTimeout catches every Exception, so the continuation is resumed with true or
        // false.
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                continuation.resume(fetchWithTimeout())
            }
        }
    }

    /**
     * Execute firebases fetchAndActivate, but with a timeout
     *
     * @return The result of fetchAndActivate, or false on failure or timeout
     */
    private suspend fun fetchWithTimeout() = try {
        // Waits at most 20 seconds; the timeout is caught below and yields false.
        withTimeout(fetchTimeout) {
            fetchAndActivate()
        }
    } catch (ex: Exception) {
        JPLog.logError(ConfigLogTag.get(), "Failed to fetch update information: $ex")
        false
    }

    private suspend fun fetchAndActivate() = firebaseProvider.remoteConfig().fetchAndActivate().await()
}
