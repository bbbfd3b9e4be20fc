/*
 * Refreshes the user session and resumes the continuation with the resulting tokens, which are
 * null when the refresh yields none.
 */
package app.auth

import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens

import kotlinx.coroutines.CancellableContinuation

internal class TokenResumeBlock(
    private val manager: OAuthAuthManagerCommon,
    private val continuation: CancellableContinuation<Tokens?>,
) {
    suspend operator fun invoke() {
        continuation.resumeWith(Result.success(manager.refreshUserSession()))
    }
}
