/*
 * Holds the Android package name read from the serialized package_name field.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class AndroidClientInfo(
    @SerialName("package_name")
    public val packageName: String
)
