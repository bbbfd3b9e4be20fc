package app.sync

import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs errors from background synchronization work.
 */
internal fun ContentRepository.syncExceptionHandler() =
    CoroutineExceptionHandler { _, throwable ->
        JPLog.logException(
            crashlytics,
            tag,
            throwable.fillInStackTrace()
        )
    }
