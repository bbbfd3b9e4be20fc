/*
 * Builds a player with media usage and the content type the caller passes.
 */
package playback

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes

/**
 * Builds the app's players. contentType is an audio content type (C.AUDIO_CONTENT_TYPE_SPEECH = 1
 * for podcasts, C.AUDIO_CONTENT_TYPE_MOVIE = 3 for video); the player handles audio focus.
 */
object PlayerFactory {
    /**
     * Each call builds a new player that nothing here keeps or reuses, so releasing it is up to
     * the caller.
     */
    fun create(context: Context, contentType: Int): ExoPlayer =
        ExoPlayer.Builder(context)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(contentType)
                    .build(),
                true
            )
            .build()
}
