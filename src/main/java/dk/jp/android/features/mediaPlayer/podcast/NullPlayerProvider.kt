package dk.jp.android.features.mediaPlayer.podcast

import com.google.android.exoplayer2.util.EventLogger

/**
 * Provider that never supplies a player: every call returns null.
 */
object NullPlayerProvider : () -> EventLogger? {
    override fun invoke(): EventLogger? = null
}
