/*
 * Builds a coroutine exception handler for a service page lookup: any uncaught failure is logged
 * with the key in its message, then the waiting continuation resumes with null instead of a page.
 */
package app.sync

import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler

internal fun ContentRepository.servicePageExceptionHandler(
    key: String,
    continuation: CancellableContinuation<ServicePage?>
) =
    CoroutineExceptionHandler { _, throwable ->
        JPLog.logException(
            crashlytics,
            tag,
            throwable.fillInStackTrace(),
            "getServicePage($key) failed: ",
        ); continuation.resume(null)
    }
