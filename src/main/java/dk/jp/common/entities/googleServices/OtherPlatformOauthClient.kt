/*
 * Holds one OAuth client entry decoded from JSON, mapping its snake_case keys onto camelCase
 * properties.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class OtherPlatformOauthClient(
    @SerialName("client_id")
    val clientId: String,
    @SerialName("client_type")
    val clientType: Int,
    @SerialName("ios_info")
    val iosInfo: IosInfo
) {
    companion object
}
