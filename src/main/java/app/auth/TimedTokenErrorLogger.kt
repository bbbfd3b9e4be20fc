/*
 * Logs a non-null cause to the manager's crashlytics after refilling its stack trace, and ignores
 * null causes.
 */
package app.auth

import dk.jp.common.JPLog

internal class TimedTokenErrorLogger(
    private val manager: OAuthAuthManagerCommon,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (cause != null) {
            JPLog.logException(manager.crashlytics, "OAuthAuthManagerCommon", cause.fillInStackTrace())
        }
    }
}
