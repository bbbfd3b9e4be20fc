package app.sync

import dk.jp.common.JPLog

/**
 * Logs a non-null [throwable] with the repository's crash reporter and tag.
 */
internal fun ContentRepository.logError(throwable: Throwable?) {
    // A null throwable is ignored and nothing is logged.
    if (throwable != null) {
        JPLog.logException(crashlytics, tag, throwable.fillInStackTrace())
    }
}
