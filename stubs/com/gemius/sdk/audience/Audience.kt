// Stand-in for the Gemius audience SDK's event types (not served). The obfuscated names are the ones
// the code calls: a_2 is the audience settings singleton (l() = the instance, g = hit host,
// h = script id), BaseEvent.b_2 the event types. Sent events are recorded in memory, not sent.
package com.gemius.sdk.audience

import android.content.Context

class a_2 private constructor() {
    var hitHost: String? = null; private set
    var scriptId: String? = null; private set
    fun g(host: String) { hitHost = host }
    fun h(id: String) { scriptId = id }

    companion object {
        private val instance = a_2()
        @JvmStatic fun l() = instance
    }
}

open class BaseEvent(val context: Context) {
    enum class b_2 { FULL_PAGEVIEW }

    var eventType: b_2? = null; private set
    fun setEventType(type: b_2) { eventType = type }
    /**
     * Only records the event in sent, whereas the Gemius SDK sends it to its hit host.
     */
    fun sendEvent() { synchronized(sent) { sent += this } }

    companion object { val sent = mutableListOf<BaseEvent>() }
}

class AudienceEvent(context: Context) : BaseEvent(context)
