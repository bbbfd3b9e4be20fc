/*
 * Serializable state pairing an access management response, which may be null, with an isUpdating
 * flag.
 */
package dk.jp.jpauthmanager.entities.internal

import dk.jp.jpauthmanager.entities.bff.accessManagement.AccessManagementResponse
import kotlinx.serialization.Serializable

@Serializable
data class AccessManagementResponseState(
    val accessManagementResponse: AccessManagementResponse?,
    val isUpdating: Boolean,
)
