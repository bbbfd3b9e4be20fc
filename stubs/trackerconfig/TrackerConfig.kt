// Stand-in for the config of the usage-tracker SDK that the app starts (an SDK no registry serves):
// holds the application context and the SDK key.
package trackerconfig

import android.content.Context

class TrackerConfig private constructor(val context: Context, val sdkKey: String) {
    companion object {
        fun create(context: Context, sdkKey: String) = TrackerConfig(context.applicationContext, sdkKey)
    }
}
