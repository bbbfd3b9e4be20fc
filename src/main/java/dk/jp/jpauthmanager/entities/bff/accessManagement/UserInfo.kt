package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

/**
 * The signed-in user as the back end knows them.
 */
@Serializable
data class UserInfo(
        val emailAddress: String?,
        val nameOfUser: String?,
        val ssoId: String?,
)
