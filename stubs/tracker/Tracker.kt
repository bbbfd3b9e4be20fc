// Stand-in for the usage-tracker SDK that the app starts (an SDK no registry serves): keeps the
// config it was started with and sends nothing.
package tracker

import trackerconfig.TrackerConfig

object Tracker {
    var config: TrackerConfig? = null
        private set

    fun start(config: TrackerConfig) {
        this.config = config
    }
}

/** The tracker SDK's foreground state, told by the main activity when it resumes and pauses. */
object ActivityTracker {
    var isInForeground = false
        private set

    fun resume() { isInForeground = true }

    fun pause() { isInForeground = false }
}
