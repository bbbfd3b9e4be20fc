// Stand-in for Firebase Crashlytics (not served): keeps the breadcrumbs, keys and exceptions it is
// handed in memory and sends nothing.
package com.google.firebase.crashlytics

import com.google.firebase.Firebase

class FirebaseCrashlytics private constructor() {
    /**
     * Public record lists the library does not offer; its instance uploads reports instead of
     * holding them.
     */
    val logs = mutableListOf<String>()
    val keys = mutableMapOf<String, Any>()
    val exceptions = mutableListOf<Throwable>()

    fun log(message: String) { logs += message }
    fun recordException(throwable: Throwable) { exceptions += throwable }
    fun setCustomKey(key: String, value: String) { keys[key] = value }
    fun setCustomKey(key: String, value: Boolean) { keys[key] = value }
    fun setCustomKey(key: String, value: Int) { keys[key] = value }
    fun setCustomKey(key: String, value: Long) { keys[key] = value }
    fun setCustomKey(key: String, value: Float) { keys[key] = value }
    fun setCustomKey(key: String, value: Double) { keys[key] = value }

    companion object {
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance(): FirebaseCrashlytics = instance
    }
}

val Firebase.crashlytics: FirebaseCrashlytics get() = FirebaseCrashlytics.getInstance()
