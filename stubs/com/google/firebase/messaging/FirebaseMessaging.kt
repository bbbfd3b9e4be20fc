// Stand-in for Firebase Cloud Messaging's client (not served): a token made on this device and the
// set of subscribed topics, kept in memory; nothing goes to a server.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * A new token each time the process starts, unlike the library's token, which persists across
     * launches.
     */
    private val localToken = UUID.randomUUID().toString()
    val topics = mutableSetOf<String>()

    val token: Task<String> get() = Tasks.forResult(localToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        synchronized(topics) { topics += topic }
        return Tasks.forResult<Void>(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        synchronized(topics) { topics -= topic }
        return Tasks.forResult<Void>(null)
    }

    companion object { internal val instance = FirebaseMessaging() }
}

val Firebase.messaging: FirebaseMessaging get() = FirebaseMessaging.instance
