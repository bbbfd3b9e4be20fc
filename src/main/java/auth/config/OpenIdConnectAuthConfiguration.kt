package auth.config

/**
 * Holds every setting the OpenID Connect sign-in needs as one immutable value: client, discovery
 * and redirect details, scopes, error texts and site names. As a data class it compares by value,
 * and copy can change a single setting, such as prompt.
 */
data class OpenIdConnectAuthConfiguration(

    val uiLocale: String,

    val oAuthDiscoveryConfig: String,

    val clientId: String,

    val site: String,

    val redirectUri: String,

    val logoutUrl: String,

    val scopes: Set<String>,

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

    val siteName: String,

    /**
     * The OpenID prompt value sent with the login request; null sends none
     */
    val prompt: String? = null,
) {
    /**
     * An empty companion lets extension functions be declared on
     * OpenIdConnectAuthConfiguration.Companion.
     */
    companion object
}
