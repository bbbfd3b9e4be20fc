/*
 * Returns a handler logging any non-null Throwable under the service's tag.
 */
package app.articles2

import dk.jp.common.JPLog

internal fun syncErrorLogger(sync: BffService) = { err: Throwable? ->
    if (err != null) {
        JPLog.logException(sync.crashlytics, sync.tag, err.fillInStackTrace())
    }
}
