/*
 * Holds the show details nested in a Spreaker episode payload, read and written with
 * kotlinx.serialization.
 */
package dk.jp.android.entities.spreaker.episode

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload missing any of these keys still decodes;
 * snake_case keys map through SerialName, while explicit and title use their property names.
 */
@Serializable
data class Show(
    @SerialName("author_id")
    var authorId: Int? = null,
    var explicit: Boolean? = null,
    @SerialName("image_original_url")
    var imageOriginalUrl: String? = null,
    @SerialName("image_url")
    var imageUrl: String? = null,
    @SerialName("last_episode_at")
    var lastEpisodeAt: String? = null,
    @SerialName("show_id")
    var showId: Int? = null,
    @SerialName("site_url")
    var siteUrl: String? = null,
    var title: String? = null,
)
