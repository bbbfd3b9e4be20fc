/*
 * Refreshes the user session and, when tokens come back, builds an access-management request body
 * from them; a null session yields a null body.
 */
package app.auth

import okhttp3.RequestBody

import kotlinx.coroutines.CancellableContinuation

internal class TokenFetchBlock(
    private val manager: OAuthAuthManagerCommon,
    private val continuation: CancellableContinuation<RequestBody?>,
) {
    suspend operator fun invoke() {
        val token = manager.refreshUserSession()?.let { manager.getAccessState().requestAccessManagement(it) }
        val result = Result.success(token)
        continuation.resumeWith(result)
    }
}
