/*
 * The result handed to the coordinator when the banner is closed.
 */
package app.banner

data class UsercentricsConsentUserResponse(
    val userInteraction: UserInteraction,
    val consents: List<*>,
    val controllerId: String
)
