/*
 * Holds one OAuth client entry, where client_type is decoded as an Int, so a non-integer value
 * fails decoding.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OauthClient(
    @SerialName("client_id")
    val clientId: String,
    @SerialName("client_type")
    val clientType: Int
)
