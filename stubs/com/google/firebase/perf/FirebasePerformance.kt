// Stand-in for Firebase Performance Monitoring (not served): hands out traces that record in
// memory and send nothing.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    var isPerformanceCollectionEnabled = true

    fun newTrace(name: String) = Trace(name)

    companion object {
        private val instance = FirebasePerformance()
        @JvmStatic fun getInstance() = instance
    }
}
