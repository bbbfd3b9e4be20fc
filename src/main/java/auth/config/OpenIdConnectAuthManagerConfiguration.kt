package auth.config

data class OpenIdConnectAuthManagerConfiguration(

    val uiLocale: String,

    val oAuth_discoveryConfig: String,

    val oAuth_clientID: String,

    val oAuth_site: String,

    val oAuth_redirectURI: String,

    val oAuth_logoutUrl: String,

    val oAuth_scopes: Set<String>,

    /**
     * The connection error message to display to the user
     */
    val connectionErrorMessage: String,

    /**
     * An error happened message to display to the user
     */
    val anErrorHasOccurredMessage: String,

    /**
     * The base host for the bff
     */
    val bffHost: String,

    val siteName: String
) {
    /**
     * An empty companion lets extension functions be declared on
     * OpenIdConnectAuthManagerConfiguration.Companion.
     */
    companion object
}
