/*
 * Holds the OtherPlatformOauthClient entries read from the serialized other_platform_oauth_client
 * field.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class AppinviteService(
    @SerialName("other_platform_oauth_client")
    public val otherPlatformOauthClient: List<OtherPlatformOauthClient>
)
