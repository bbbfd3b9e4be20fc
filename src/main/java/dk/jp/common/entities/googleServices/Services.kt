/*
 * Wraps the appinvite_service JSON object, which must be present because it has no default.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Services(
    @SerialName("appinvite_service")
    val appinviteService: AppinviteService
) {
    companion object
}
