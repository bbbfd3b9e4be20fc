// Stand-in for the tracker SDK that JpApplication starts and the main screen reports its pauses and
// resumes to (the SDK is unknown and not served; its scrambled package name stays as the code calls
// it): it keeps the config and whether the screen is in the foreground; nothing is sent.
package tracker

import trackerconfig.TrackerConfig

object Tracker {
    @Volatile var config: TrackerConfig? = null; private set

    @JvmStatic fun start(config: TrackerConfig) {
        this.config = config
    }
}

object ActivityTracker {
    @Volatile var resumed = false; private set

    @JvmStatic fun resume() { resumed = true }

    @JvmStatic fun pause() { resumed = false }
}
