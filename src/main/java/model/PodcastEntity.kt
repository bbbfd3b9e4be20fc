package model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The saved playback state of a podcast episode. */
@Entity(tableName = "podcast_episodes")
data class PodcastEntity(
    @PrimaryKey val episodeId: Int,
    val title: String,
    val description: String?,
    val showId: Int,
    val playbackUrl: String,
    val imageUrl: String,
    val duration: Long,
    val position: Long
)
