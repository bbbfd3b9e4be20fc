/*
 * Acts as a coroutine exception handler that logs any uncaught exception from the coroutine it is
 * installed in through JPLog, with the repository's crashlytics and tag and no message.
 */
package app.sync

import dk.jp.common.JPLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs exceptions from the coroutine that closes the pending sync. */
internal class SyncCoroutineExceptionLogger(
    private val repo: BaseArticleRepository,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        JPLog.logException(repo.crashlytics, repo.tag, exception.fillInStackTrace())
    }
}
