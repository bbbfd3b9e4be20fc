/*
 * Works as an error callback: each error is passed to the consent management's error handling in a
 * new coroutine on the default dispatcher.
 */
package app.consent

import com.usercentrics.sdk.errors.UsercentricsError
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

internal class ErrorHandler(
    private val consentManagement: UsercentricsConsentManagement,
) : (UsercentricsError) -> Unit {
    override fun invoke(error: UsercentricsError) {
        handleError(error)
    }

    fun handleError(error: UsercentricsError) {
        // A new scope with no parent job is built for each call, so nothing outside can cancel the
        // launched work.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            JPLog.logDebug("UsercentricsConsentManagement", "ActivityLifecycleCallbacks before handleError()")
            // Both trailing lambdas are passed as empty blocks.
            consentManagement.onUsercentricsError(
                error,
                { },
                { },
            )
        }
    }
}
