/*
 * Decides whether a screen view should be sent again by comparing the current content hash and
 * time with those of the last view sent.
 */
package dk.jp.android.entities

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The last screen view a screen sent: the hash of the content it showed and when it was sent.
 * Both null means nothing has been sent yet.
 */
data class LastTracked(val hash: Int?, val started: Duration?) {
    /**
     * A view is sent again for other content, or for the same content once [repeatAfter] has
     * passed (the same content delivered twice in a row counts once).
     */
    fun shouldTrack(hash: Int, now: Duration): Boolean =
        this.hash != hash || started == null || now - started >= repeatAfter

    private companion object {
        /**
         * With one second: same hash, started at 10.0 s and now 10.4 s gives false, while now 11.0
         * s gives true; a different hash always gives true.
         */
        val repeatAfter = 1.seconds
    }
}
