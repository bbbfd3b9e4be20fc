/*
 * Reports an uncaught failure of a frontpage article sync coroutine through JPLog, using the
 * repository's crashlytics and tag and a message naming the fetch mode and tag; it is keyed as a
 * CoroutineExceptionHandler context element.
 */
package app.sync

import dk.jp.common.JPLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs failures of syncArticlesFromFrontpage. */
internal class ArticleSyncExceptionHandler(
    private val repo: BaseArticleRepository,
    private val fetchMode: FetchMode,
    private val tag: String,
) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler,
    ),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        JPLog.logException(
            repo.crashlytics,
            repo.tag,
            exception.fillInStackTrace(),
            "syncArticlesFromFrontpage(${fetchMode.name}, $tag) failed",
        )
    }
}
