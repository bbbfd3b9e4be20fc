/*
 * Root of the decoded JSON, holding the client list and project_info, where the client key matches
 * its property name.
 */
package dk.jp.common.entities.googleServices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleServicesEntity(
    val client: List<Client>,
    @SerialName("project_info")
    val projectInfo: ProjectInfo
)
