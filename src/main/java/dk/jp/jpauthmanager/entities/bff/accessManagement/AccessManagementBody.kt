/*
 * A serializable payload pairing a Tokens value with DeviceInformation; neither field may be null.
 */
package dk.jp.jpauthmanager.entities.bff.accessManagement

import kotlinx.serialization.Serializable

@Serializable
data class AccessManagementBody(
        val tokens: Tokens,
        val deviceInformation: DeviceInformation
)
