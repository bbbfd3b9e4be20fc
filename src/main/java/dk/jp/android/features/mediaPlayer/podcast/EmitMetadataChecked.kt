/*
 * Emits the given metadata into the service's metadataFlow, exactly as EmitMetadata does.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.support.v4.media.MediaMetadataCompat

class EmitMetadataChecked(private val service: PodcastService, private val metadata: MediaMetadataCompat) {
    suspend fun invoke() {
        service.metadataFlow.emit(metadata)
    }
}
