/*
 * Serializable frontpage ticker holding a single nullable content string.
 */
package dk.jp.android.entities.frapi.frontpage

import kotlinx.serialization.Serializable

@Serializable
data class InfoTicker(
    val content: String?
)
