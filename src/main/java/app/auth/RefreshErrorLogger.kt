/*
 * Reports a non-null Throwable to the manager's crashlytics without refilling its stack trace, and
 * ignores a null cause.
 */
package app.auth

import dk.jp.common.JPLog

internal class RefreshErrorLogger(
    private val manager: OAuthAuthManagerCommon,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (cause != null) {
            JPLog.logException(manager.crashlytics, "OAuthAuthManagerCommon", cause)
        }
    }
}
