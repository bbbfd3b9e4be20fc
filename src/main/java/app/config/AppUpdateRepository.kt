/*
 * Reads the "update_info" remote config value on a background coroutine and turns a blank value
 * into null. It then publishes the result to a StateFlow held in the companion object. Because
 * that flow is static, every instance writes to it and every caller of getUpdateInfoFlow reads the
 * same state.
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

class AppUpdateRepository(private val firebaseProvider: FirebaseProvider) {

    fun fetchUpdateInfo() {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            try {
                val value = firebaseProvider.remoteConfig()[UPDATE_INFO_KEY].asString().nonBlankOrNull()
                // Emits only when the value differs from the current one, for example not when
                // null stays null.
                if (value != updateInfoState.value) {
                    updateInfoState.emit(value)
                }
            } catch (ex: Exception) {
                // Any failure is logged and leaves the previously published value in place.
                JPLog.logError(UpdateLogTag.get(), "Failed to fetch update information: $ex")
            }
        }
    }

    companion object {
        private const val UPDATE_INFO_KEY = "update_info"
        private val updateInfoState = MutableStateFlow<String?>(null)
        fun getUpdateInfoFlow(): StateFlow<String?> = updateInfoState
    }
}
