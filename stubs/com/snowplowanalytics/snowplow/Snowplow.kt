// Stand-in for Snowplow's entry point (Snowplow is not served): makes the recording tracker.
package com.snowplowanalytics.snowplow

import android.content.Context
import com.snowplowanalytics.snowplow.controller.TrackerController

object Snowplow {
    @JvmStatic fun createTracker(context: Context, namespace: String, endpoint: String) = TrackerController(namespace, endpoint)
}
