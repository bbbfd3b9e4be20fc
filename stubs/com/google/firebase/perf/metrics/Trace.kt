// Stand-in for a Firebase Performance trace (not served): keeps its times and attributes in
// memory, sends nothing.
package com.google.firebase.perf.metrics

class Trace(val name: String) {
    val attributes = mutableMapOf<String, String>()
    var startedAt = 0L; private set
    var stoppedAt = 0L; private set

    fun start() { startedAt = System.currentTimeMillis() }
    fun stop() { stoppedAt = System.currentTimeMillis() }
    /**
     * Unlimited here; the library allows five per trace.
     */
    fun putAttribute(attribute: String, value: String) { attributes[attribute] = value }
}
