/*
 * Serializable session result: a flag for whether the device limit was reached, and a nullable
 * session id.
 */
package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

@Serializable
data class UserSession(
    val hasDeviceLimitBeenReached: Boolean,
    val userSessionId: String?
)
