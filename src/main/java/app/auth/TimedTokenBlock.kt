/*
 * Loads the account's tokens under a time limit and resumes the continuation with them.
 */
package app.auth

import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.withTimeoutOrNull

internal class TimedTokenBlock(
    private val continuation: CancellableContinuation<Tokens?>,
    private val manager: OAuthAuthManagerCommon,
) {
    suspend operator fun invoke() {
        val timeout = TokenTimeouts.tokenTimeoutMillis()
        // Gives null both when the TokenTimeouts limit passes and when the lookup itself returns
        // null.
        val result = withTimeoutOrNull(timeout) {
            TokenLookupBlock(manager).invoke()
        }
        continuation.resumeWith(Result.success(result))
    }
}
