/*
 * Receives the outcome of an AppAuth fresh-tokens request, and each call resumes the continuation
 * once: with null on an authorization error, or with a Tokens pair otherwise. On invalid grant it
 * also starts a logout in the background.
 */
package app.auth

import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException

/**
 * logCrash is the connectivity flag from FreshTokensBlock; when it is false, authorization errors
 * still resolve the continuation but are not reported.
 */
internal class TokenRefreshCallback(
    private val logCrash: Boolean,
    private val manager: OAuthAuthManagerCommon,
    private val continuation: CancellableContinuation<Tokens?>,
) : AuthState.AuthStateAction {
    override fun execute(
        accessToken: String?,
        idToken: String?,
        ex: AuthorizationException?,
    ) {
        JPLog.logDebug(
            "ACCESS_MANAGEMENT_LOG", "performActionWithFreshTokens(authorizationService)\n" +
                    "authorizationException: $ex.",
        )
        when {
            ex != null -> {
                if (logCrash) {
                    JPLog.logException(manager.crashlytics, "OAuthAuthManagerCommon", ex.fillInStackTrace())
                }
                // 2002: invalid grant, the session can no longer be refreshed
                if (ex.code == 2002) {
                    // Launched on the manager's scope and not awaited, so the caller receives null
                    // before the logout finishes.
                    manager.scope.launch(Dispatchers.Default) {
                        RefreshSessionBlock(manager).invoke()
                    }
                }
                JPLog.logDebug(
                    "ACCESS_MANAGEMENT_LOG", "performActionWithFreshTokens(authorizationService)\n" +
                            "exception: $ex\n" +
                            "resume.",
                )
                continuation.resumeWith(Result.success(null))
            }

            else -> {
                JPLog.logDebug(
                    "ACCESS_MANAGEMENT_LOG", "performActionWithFreshTokens(authorizationService)\n" +
                            "idToken: ${if (idToken != null) "[redacted]" else null},\n" +
                            "accessToken: ${if (accessToken != null) "[redacted]" else null}\n" +
                            "resume.",
                )
                // Both tokens may be null even without an error; the result is then a Tokens
                // holding nulls, not null itself.
                continuation.resumeWith(Result.success(Tokens(idToken = idToken, accessToken = accessToken)))
            }
        }
    }
}
