package media

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

/** The metadata a flow holds before any item is known: empty. */
fun initialMetadata(): MediaMetadataCompat = MediaMetadataCompat.Builder().build()

/** The playback state a flow holds before playback starts: STATE_NONE at position 0. */
fun initialPlaybackState(): PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0L, 1f)
    .build()
