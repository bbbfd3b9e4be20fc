/*
 * Pushes one playback state into the service's playbackStateFlow when invoke is called.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.support.v4.media.session.PlaybackStateCompat

class EmitPlaybackState(private val service: PodcastService, private val state: PlaybackStateCompat) {
    suspend fun invoke() {
        service.playbackStateFlow.emit(state)
    }
}
