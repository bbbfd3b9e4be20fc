/*
 * Holds one client entry for kotlinx.serialization, where @SerialName maps each snake_case JSON
 * key to its camelCase property and none has a default.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Client(
    @SerialName("api_key")
    val apiKey: List<ApiKey>,
    @SerialName("client_info")
    val clientInfo: ClientInfo,
    @SerialName("oauth_client")
    val oauthClient: List<OauthClient>
)
