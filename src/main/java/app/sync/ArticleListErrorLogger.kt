/*
 * Logs a non-null throwable through JPLog with the repository's crashlytics and tag.
 */
package app.sync

import dk.jp.common.JPLog

internal fun ContentRepository.logArticleListError(throwable: Throwable?) {
    if (throwable != null) {
        JPLog.logException(crashlytics, tag, throwable.fillInStackTrace())
    }
}
