/*
 * Holds one serializable dialog record in which every field is required, and start and end stay
 * plain strings.
 */
package dk.jp.android.entities.remoteConfig

import kotlinx.serialization.Serializable

@Serializable
data class OneTimeDialog(
    val uuid: String,
    val title: String,
    val start: String,
    val end: String,
    val body: String,
    val priority: Int
)
