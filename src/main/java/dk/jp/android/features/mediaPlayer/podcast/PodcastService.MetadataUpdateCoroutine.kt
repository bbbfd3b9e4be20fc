package dk.jp.android.features.mediaPlayer.podcast

import android.support.v4.media.MediaMetadataCompat
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.parseUri

internal class MetadataUpdateCoroutine(
    private val episode : PodcastEpisode,
    private val service : PodcastService
) {
    /**
     * Publishes every episode field to the service flows first, then hands the assembled metadata
     * to the media session.
     */
    suspend fun invokeSuspend(coroutineScope: CoroutineScope) {

        val metadata = MediaMetadataCompat.Builder()

        val title = episode.title()
        service.titleFlow.value = title
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                           episode.title())

        val description = episode.description()
        service.descriptionFlow.value = description
        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
                           description)

        val id = episode.episodeId().toString()
        service.mediaIdFlow.value = id
        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                           id)

        // The flow gets the parsed URI while the metadata keeps the raw URL string.
        val mediaUri = episode.playbackUrl()
        service.mediaUriFlow.value = mediaUri.parseUri()
        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                           mediaUri)

        // The show id, as text, fills the album slot and the subtitle flow.
        val subtitle = episode.showId().toString()
        service.subtitleFlow.value = subtitle
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                           subtitle)

        val iconUri = episode.imageUrl()
        service.iconUriFlow.value = iconUri.parseUri()
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI,
                           iconUri)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                           episode.imageUrl())

        val iconBitmap = episode.image()
        service.iconBitmapFlow.value = iconBitmap
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                           iconBitmap)
        val duration = episode.duration()
        service.artistFlow.value = duration
        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                         duration
        )
        // The metadata is built here on the calling coroutine; the session update is launched
        // without waiting, so this returns before setMetadata runs.
        val checkedMetadata = metadata.build()
        coroutineScope.launch(Dispatchers.Default) {
            service.mediaSession.setMetadata(checkedMetadata)
        }
    }

}
