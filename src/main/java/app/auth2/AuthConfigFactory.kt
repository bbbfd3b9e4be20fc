/*
 * Builds the app's OpenID Connect sign-in configuration, combining fixed endpoint, client and host
 * values with two error messages read from the given context's string resources.
 */
package app.auth2

import android.content.Context
import app.AuthConstants
import dk.jp.android.R
import auth.config.OpenIdConnectAuthConfiguration

/**
 * Extension on the companion: OpenIdConnectAuthConfiguration.createConfig(applicationContext).
 */
fun OpenIdConnectAuthConfiguration.Companion.createConfig(applicationContext: Context): OpenIdConnectAuthConfiguration {
        // Converting to a set collapses any duplicate scopes into one entry.
        val oAuthScopes = AuthConstants.oAuth_scopes.toHashSet()
        // Resolved at call time from the context, so it follows that context's locale, unlike the
        // fixed uiLocale below.
        val errorMessage =
            applicationContext.getString(R.string.authmanager_connection_error_message)
        val discoveryUrl = "https://login.examplemedia.example/auth/realms/examplemedia/.well-known/openid-configuration"
        val site = "watch"
        val clientId = "newsportal.example"
        val redirectUri = "com.examplemedia.newsportal://oauth-callback/"

        val endSessionUrl = "https://login.examplemedia.example/auth/realms/examplemedia/protocol/openid-connect/logout"
        val connectionErrorText = applicationContext.getString(R.string.loading_general_error)
        val serviceHost = "app-bff.aws.publisher.example"
        val siteName = "newsportal"
        // Named arguments map errorMessage to anErrorHasOccurredMessage and connectionErrorText to
        // connectionErrorMessage; swapping them shows the wrong text.
        return OpenIdConnectAuthConfiguration(
            uiLocale = "en",
            oAuthDiscoveryConfig = discoveryUrl,
            site = site,
            clientId = clientId,
            redirectUri = redirectUri,
            logoutUrl = endSessionUrl,
            scopes = oAuthScopes,
            anErrorHasOccurredMessage = errorMessage,
            connectionErrorMessage = connectionErrorText,
            bffHost = serviceHost,
            siteName = siteName
        )
    }
