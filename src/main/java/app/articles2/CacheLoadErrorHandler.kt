/*
 * Logs a non-null throwable, with its stack trace refilled, under the service's crashlytics and
 * tag; null is ignored.
 */
package app.articles2

import dk.jp.common.JPLog

class CacheLoadErrorHandler(private val bffService: BffService): (Throwable?) -> Unit {

    override fun invoke(throwable: Throwable?) {
        throwable?.run {
            JPLog.logException(bffService.crashlytics, bffService.tag, fillInStackTrace())
        }
    }

}
