package app.auth

import http.a0_2

import kotlinx.coroutines.CancellableContinuation

internal class TokenFetchBlock(
    private val manager: OAuthAuthManagerCommon,
    private val continuation: CancellableContinuation<a0_2?>,
) {
    suspend operator fun invoke() {
        // Null when refreshUserSession returns null; resumes with null rather than an error.
        val token = manager.refreshUserSession()?.let { manager.getAccessState().fromTokens(it) }
        val result = Result.success(token)
        continuation.resumeWith(result)
    }
}
