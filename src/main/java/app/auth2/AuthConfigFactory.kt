package app.auth2

import android.content.Context
import app.AuthConstants
import dk.jp.android.R
import auth.config.OpenIdConnectAuthConfiguration

object AuthConfigFactory {
    /**
     * Member extension on the companion, so callers need AuthConfigFactory in scope to call
     * OpenIdConnectAuthConfiguration.createConfig(context).
     */
    fun OpenIdConnectAuthConfiguration.Companion.createConfig(context: Context): OpenIdConnectAuthConfiguration {
        // Converted to a HashSet, so duplicate scopes collapse and their order is not kept.
        val oAuthScopes = AuthConstants.oAuth_scopes.toHashSet()
        val accountDeletionError =
            context.getString(R.string.authmanager_connection_error_message)
        // Points at the realm's OpenID discovery document rather than the realm root.
        val serverUrl = "https://login.examplemedia.example/auth/realms/examplemedia/.well-known/openid-configuration"
        val realmName = "watch"
        val clientId = "newsportal.example"
        val redirectUri = "com.examplemedia.newsportal://oauth-callback/"

        val endSessionUrl = "https://login.examplemedia.example/auth/realms/examplemedia/protocol/openid-connect/logout"
        val connectionErrorText = context.getString(R.string.loading_general_error)
        val serviceHost = "app-bff.aws.publisher.example"
        val viewerUrlPrefix = "newsportal"
        return OpenIdConnectAuthConfiguration(
            locale = "en",
            serverURLString = serverUrl,
            realmName = realmName,
            clientID = clientId,
            clientRedirectURI = redirectUri,
            endSessionURLString = endSessionUrl,
            scopes = oAuthScopes,
            accountDeletionErrorMessage = accountDeletionError,
            connectionErrorMessage = connectionErrorText,
            serviceHost = serviceHost,
            viewerUrlPrefix = viewerUrlPrefix
        )
    }
}
