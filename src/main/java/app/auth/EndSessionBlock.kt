/*
 * Ends the browser session: with a redirect URI set, it clears the auth state store and, if a
 * listener is held, launches end-session and resets browser state; otherwise it reports an
 * exception.
 */
package app.auth

import dk.jp.common.JPLog

internal class EndSessionBlock(private val manager: OAuthAuthManagerCommon) {
    suspend operator fun invoke() {
        val listener = when {
            manager.redirectUri != null -> {
                manager.stateStore.clear()
                manager.listenerRef?.get()?.also { currentListener ->
                    manager.launcher?.let { currentListener.launchEndSession(it, manager.redirectUri) }
                    manager.resetBrowserState()
                }
            }

            else -> null
        }
        if (listener == null) {
            JPLog.logException(
                manager.crashlytics,
                "OAuthAuthManagerCommon",
                Exception("E/OAuthAuthManagerCommon: Both endSessionUrl and logoutUri are null").fillInStackTrace(),
            )
        }
    }
}
