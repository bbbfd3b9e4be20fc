// Stand-in for the settings of the tracker SDK that JpApplication starts (the SDK is unknown and not
// served; its scrambled package name stays as the code calls it): the application context and the
// SDK key the environment gives.
package trackerconfig

import android.content.Context

class TrackerConfig private constructor(val context: Context, val sdkKey: String) {
    companion object {
        @JvmStatic fun create(context: Context, sdkKey: String) = TrackerConfig(context.applicationContext, sdkKey)
    }
}
