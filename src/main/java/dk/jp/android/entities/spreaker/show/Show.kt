/*
 * Holds a show's description, episode sorting, image links and title, with SerialName mapping the
 * snake_case keys onto these properties.
 */
package dk.jp.android.entities.spreaker.show

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Show (
    var description: String? = null,

    @SerialName("episodes_sorting")
    var episodesSorting: String? = null,

    @SerialName("image_original_url")
    var imageOriginalUrl: String? = null,

    @SerialName("image_url")
    var imageUrl: String? = null,

    var title: String ="",
)
