/*
 * Reads the "info_message" remote config value in a background coroutine, maps blank text to null,
 * and publishes it through a StateFlow kept in the companion object. All instances share one
 * state, which getStatusMessageFlow exposes read-only.
 */
package app.config

import com.google.firebase.remoteconfig.get
import dk.jp.common.JPLog
import app.firebase.FirebaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.analytics.nonBlankOrNull

class StatusMessageRepository(private val firebaseProvider: FirebaseProvider) {

    fun fetchStatusMessage() {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            try {
                val value = firebaseProvider.remoteConfig()[STATUS_MESSAGE_KEY].asString().nonBlankOrNull()
                // Emits without comparing first, so a blank message clears the status by
                // publishing null.
                statusMessageState.emit(value)
            } catch (ex: Exception) {
                // On failure the last published message stays.
                JPLog.logError(StatusLogTag.get(), "Failed to fetch statusMessage: $ex")
            }
        }
    }

    companion object {
        private const val STATUS_MESSAGE_KEY = "info_message"
        private val statusMessageState = MutableStateFlow<String?>(null)
        fun getStatusMessageFlow(): StateFlow<String?> = statusMessageState
    }
}
