// Stand-in for Snowplow's tracker (Snowplow is not served): records the events it is handed, in
// memory, and sends nothing to the collector.
package com.snowplowanalytics.snowplow.controller

import com.snowplowanalytics.snowplow.event.Event
import java.util.UUID

class TrackerController(val namespace: String, val endpoint: String) {
    /**
     * Stored only; the library then anonymises user identifiers.
     */
    var userAnonymisation = false
    val tracked = mutableListOf<Event>()

    fun track(event: Event): UUID {
        synchronized(tracked) { tracked += event }
        return UUID.randomUUID()
    }
}
