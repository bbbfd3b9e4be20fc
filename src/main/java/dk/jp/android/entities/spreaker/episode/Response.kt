/*
 * Wraps one required Episode, read from the JSON key "episode".
 */
package dk.jp.android.entities.spreaker.episode

import kotlinx.serialization.Serializable

@Serializable
data class Response(
    var episode: Episode
)
