/*
 * Forwards a non-null Throwable, with its stack trace refilled first, to the manager's
 * crashlytics; given null it does nothing.
 */
package app.auth

import dk.jp.common.JPLog

internal class TokenResumeErrorLogger(
    private val manager: OAuthAuthManagerCommon,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (cause != null) {
            JPLog.logException(manager.crashlytics, "OAuthAuthManagerCommon", cause.fillInStackTrace())
        }
    }
}
