/*
 * Serializable wrapper holding one Show, which defaults to an empty Show when the key is absent.
 */
package dk.jp.android.entities.spreaker.show

import kotlinx.serialization.Serializable

@Serializable
data class Response (
    var show : Show = Show(),
)
