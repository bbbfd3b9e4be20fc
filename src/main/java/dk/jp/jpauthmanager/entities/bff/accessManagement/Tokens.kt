package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

/**
 * The signed-in user's tokens as sent to the back end; both are null when signed out.
 */
@Serializable
data class Tokens(
        val accessToken: String?,
        val idToken: String?,
)
