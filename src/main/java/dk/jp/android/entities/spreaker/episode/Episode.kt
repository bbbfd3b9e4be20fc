/*
 * Holds one podcast episode decoded from JSON with kotlinx.serialization, where SerialName maps
 * each snake_case key onto a camelCase property. Nested author and show objects decode into the
 * Author and Show types.
 */
package dk.jp.android.entities.spreaker.episode

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so the serializer treats each key as optional and fills a missing
 * one with that default. Most fields fall back to null, but duration, episodeId and showId fall
 * back to 0, and imageUrl, playbackUrl, publishedAt and title to an empty string. For those
 * fields, an absent key cannot be told apart from a real value.
 */
@Serializable
data class Episode(
    var author: Author?=null,
    @SerialName("author_id")var authorId: Int?=null,
    @SerialName("chapters_count")var chaptersCount: Int?=null,
    var description: String?=null,
    @SerialName("download_enabled")var downloadEnabled: Boolean?=null,
    @SerialName("download_url")var downloadUrl: String?=null,
    @SerialName("downloads_count")var downloadsCount: Int?=null,
    var duration: Long=0L,
    @SerialName("episode_id")var episodeId: Int=0,
    var explicit: Boolean?=null,
    @SerialName("image_original_url")var imageOriginalUrl: String?=null,
    @SerialName("image_transformation")var imageTransformation: String?=null,
    @SerialName("image_url")var imageUrl: String="",
    @SerialName("likes_count")var likesCount: Int?=null,
    @SerialName("messages_count")var messagesCount: Int?=null,
    var permalink: String?=null,
    @SerialName("playback_url")var playbackUrl: String="",
    @SerialName("plays_count")var playsCount: Int?=null,
    @SerialName("plays_live_count")var playsLiveCount: Int?=null,
    @SerialName("plays_ondemand_count")var playsOndemandCount: Int?=null,
    @SerialName("published_at")var publishedAt: String="",
    @SerialName("season_episode_type")var seasonEpisodeType: String?=null,
    @SerialName("season_number")var seasonNumber: Int?=null,
    var show: Show?=null,
    @SerialName("show_id")var showId: Int=0,
    @SerialName("site_url")var siteUrl: String?=null,
    var title: String="",
    var type: String?=null,
    @SerialName("waveform_url")var waveformUrl: String?=null
)
