/*
 * Holds only the bundle_id JSON value, exposed as bundleId.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IosInfo(
    @SerialName("bundle_id")
    val bundleId: String
)
