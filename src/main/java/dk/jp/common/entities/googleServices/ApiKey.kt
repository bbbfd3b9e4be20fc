/*
 * Holds an API key read from the serialized current_key field.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ApiKey(
    @SerialName("current_key")
    public val currentKey: String
)
