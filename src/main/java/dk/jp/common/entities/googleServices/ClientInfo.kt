/*
 * Pairs Android client details with the mobilesdk_app_id string, and decoding fails if either key
 * is absent.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientInfo(
    @SerialName("android_client_info")
    val androidClientInfo: AndroidClientInfo,
    @SerialName("mobilesdk_app_id")
    val mobilesdkAppId: String
)
