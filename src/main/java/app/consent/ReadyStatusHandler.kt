/*
 * Reacts to a ready status. When a() is true, it shows the first consent layer for the held
 * activity on the main dispatcher. Otherwise it has the consent management wait for and update
 * consents on the calling thread.
 */
package app.consent

import android.app.Activity
import android.content.Context
import com.usercentrics.sdk.UsercentricsReadyStatus
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext

internal class ReadyStatusHandler(
    private val consentManagement: UsercentricsConsentManagement,
    private val activity: Activity,
) : (UsercentricsReadyStatus) -> Unit {
    override fun invoke(status: UsercentricsReadyStatus) {
        handleReadyStatus(status)
    }

    fun handleReadyStatus(status: UsercentricsReadyStatus) {
        if (status.a() == true) {
            JPLog.logDebug("UsercentricsConsentManagement", "ActivityLifecycleCallbacks before usercentricsIsReadySoShowCMP")
            CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
                // The activity is passed on only through a WeakReference, so the callee does not
                // hold it strongly.
                consentManagement.showFirstLayer(WeakReference<Context?>(activity))
            }
        } else {
            JPLog.logDebug(
                "UsercentricsConsentManagement",
                "ActivityLifecycleCallbacks before updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated()"
            )
            // This branch runs directly in the callback, with no coroutine and no dispatcher
            // switch.
            consentManagement.waitAndUpdateConsents()
        }
    }
}
