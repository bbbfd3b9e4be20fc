// Stand-in for FCM's receiving service (Firebase is not served). A caller delivers a message by
// starting the service with an intent: its string extras become RemoteMessage.data, and the extras
// EXTRA_TTL (Int, seconds), EXTRA_SENT_TIME (Long), EXTRA_TITLE and EXTRA_BODY fill the rest.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    /**
     * Nothing in this stub calls it, unlike the library, which calls it when a new token is made.
     */
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val own = setOf(EXTRA_TTL, EXTRA_SENT_TIME, EXTRA_TITLE, EXTRA_BODY)
            val data = extras.keySet().filter { it !in own }
                .mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
            val title = extras.getString(EXTRA_TITLE)
            val body = extras.getString(EXTRA_BODY)
            onMessageReceived(RemoteMessage(
                data,
                if (title != null || body != null) RemoteMessage.Notification(title, body) else null,
                extras.getInt(EXTRA_TTL),
                extras.getLong(EXTRA_SENT_TIME),
            ))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val EXTRA_TTL = "fcm.ttl"
        const val EXTRA_SENT_TIME = "fcm.sent_time"
        const val EXTRA_TITLE = "fcm.title"
        const val EXTRA_BODY = "fcm.body"
    }
}
