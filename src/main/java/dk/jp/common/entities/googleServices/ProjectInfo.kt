/*
 * Carries project-level identifiers read from JSON, renaming each snake_case key onto a camelCase
 * property.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProjectInfo(
    @SerialName("firebase_url")
    val firebaseUrl: String,
    @SerialName("project_id")
    val projectId: String,
    @SerialName("project_number")
    val projectNumber: String,
    @SerialName("storage_bucket")
    val storageBucket: String
) {
    /**
     * The empty companion object lets companion extension functions target this type.
     */
    companion object
}
