// Stand-in for Snowplow's tracked events (Snowplow is not served): plain holders of what the
// callers set.
package com.snowplowanalytics.snowplow.event

import com.snowplowanalytics.snowplow.payload.SelfDescribingJson
import java.util.UUID

abstract class Event {
    val entities = mutableListOf<SelfDescribingJson>()
    fun entities(list: List<SelfDescribingJson>) = apply { entities += list }
}

class ScreenView(val name: String, val screenId: UUID) : Event()

class Structured(val category: String, val action: String) : Event() {
    var label: String? = null; private set
    var property: String? = null; private set
    var value: Double? = null; private set
    fun label(label: String?) = apply { this.label = label }
    fun property(property: String?) = apply { this.property = property }
    fun value(value: Double?) = apply { this.value = value }
}
