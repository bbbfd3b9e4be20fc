package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

/**
 * The access rights the back end grants the user on this device.
 */
@Serializable
data class UserAccess(
        val hasAccess: Boolean,
        val hasAdFreeAccess: Boolean,
        val hasIPAccess: Boolean,
        val hasJPLokalAccess: Boolean,
        val hasGiftAccess: Boolean,
        val hasReadingListAccess: Boolean,
        val userSession: UserSession?,
)
