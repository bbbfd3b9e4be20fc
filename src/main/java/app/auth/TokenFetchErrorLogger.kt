/*
 * Sends any non-null Throwable, with its stack trace refilled, to the manager's crashlytics; a
 * null argument logs nothing.
 */
package app.auth

import dk.jp.common.JPLog

internal class TokenFetchErrorLogger(
    private val manager: OAuthAuthManagerCommon,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (cause != null) {
            JPLog.logException(manager.crashlytics, "OAuthAuthManagerCommon", cause.fillInStackTrace())
        }
    }
}
