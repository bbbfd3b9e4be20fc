package dk.jp.jpauthmanager.entities.internal

/**
 * What the app knows about the user's sign-in and access rights, as the auth manager publishes it.
 * waitingForAccessDataGettingUpdated is true while an access refresh is still pending.
 */
data class UserAccessData(
    val waitingForAccessDataGettingUpdated: Boolean,
    val isLoggedIn: Boolean,
    val grantAccess: Boolean,
    val grantAccessLight: Boolean,
    val nameOfUser: String?,
    val emailOfUser: String?,
    val hasAdFreeAccess: Boolean,
    val hasDeviceLimitBeenReached: Boolean,
    val hasIPAccess: Boolean,
    val hasReadingListAccess: Boolean,
    val hasGiftAccess: Boolean,
    val ssoId: String?,
)
