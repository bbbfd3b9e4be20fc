/*
 * Starts a logout on the manager, used when a refresh hits invalid grant.
 */
package app.auth

internal class RefreshSessionBlock(
    private val manager: OAuthAuthManagerCommon,
) {
    suspend operator fun invoke() {
        manager.startLogout()
    }
}
