// Stand-in for Firebase Analytics (not served): keeps the user properties and events it is handed
// in memory and sends nothing.
package com.google.firebase.analytics

import android.os.Bundle
import com.google.firebase.Firebase

class FirebaseAnalytics private constructor() {
    val userProperties = mutableMapOf<String, String?>()
    val events = mutableListOf<Pair<String, Bundle>>()

    var collectionEnabled = true

    fun setUserProperty(name: String, value: String?) { userProperties[name] = value }
    fun setAnalyticsCollectionEnabled(enabled: Boolean) { collectionEnabled = enabled }
    /**
     * Keeps the event in memory while collection is on, whereas Firebase Analytics uploads it.
     */
    fun logEvent(name: String, params: Bundle) { if (collectionEnabled) events += name to params }

    companion object { internal val instance = FirebaseAnalytics() }
}

/** Collects the parameters of one event (the `logEvent(name) { param(k, v) }` form). */
class ParametersBuilder {
    val bundle = Bundle()
    fun param(key: String, value: String) = bundle.putString(key, value)
}

val Firebase.analytics: FirebaseAnalytics get() = FirebaseAnalytics.instance

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) =
    logEvent(name, ParametersBuilder().apply(block).bundle)
