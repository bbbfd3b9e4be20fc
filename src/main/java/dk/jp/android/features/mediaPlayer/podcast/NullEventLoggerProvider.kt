/*
 * Supplies a no-logging choice wherever an event logger provider is expected, for podcast
 * playback.
 */
package dk.jp.android.features.mediaPlayer.podcast

import com.google.android.exoplayer2.util.EventLogger

/**
 * Provider that never supplies an event logger: every call returns null.
 */
object NullEventLoggerProvider : () -> EventLogger? {
    override fun invoke(): EventLogger? = null
}
