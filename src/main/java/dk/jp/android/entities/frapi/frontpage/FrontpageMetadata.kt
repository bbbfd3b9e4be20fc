/*
 * Serializable frontpage metadata: two color strings and an integer tracking id, each nullable.
 */
package dk.jp.android.entities.frapi.frontpage

import kotlinx.serialization.Serializable

@Serializable
data class FrontpageMetadata(
    val color: String?,
    val trackingId: Int?,
    val frontpageBackgroundColor: String?
)
