/*
 * Starts a token refresh through the stored auth state and hands the outcome to a
 * TokenRefreshCallback, which resumes the given continuation.
 */
package app.auth

import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.common.NetworkConnectivityMonitor

import kotlinx.coroutines.CancellableContinuation

internal class FreshTokensBlock(
    private val manager: OAuthAuthManagerCommon,
    private val continuation: CancellableContinuation<Tokens?>,
) {
    suspend operator fun invoke() {
        JPLog.logDebug("ACCESS_MANAGEMENT_LOG", "getFreshTokens() initiating.")
        // Passed to the callback as its logCrash flag, so refresh failures are reported only while
        // the device is online.
        val isConnected = NetworkConnectivityMonitor.isConnected()
        manager.stateStore.current.performActionWithFreshTokens(
            manager.authService,
            TokenRefreshCallback(isConnected, manager, continuation),
        )
    }
}
