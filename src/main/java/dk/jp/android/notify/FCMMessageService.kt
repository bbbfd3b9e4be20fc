/*
 * Turns each incoming Firebase Cloud Messaging message into a high-priority notification that
 * opens ArticleListActivity with the message's id and url as extras. onMessageReceived reads the
 * payload keys from string resources and falls back to the notification block for the body and
 * title. It records the values as Crashlytics custom keys, then builds the notification, its
 * PendingIntent and its channel before posting. Any exception along the way is logged to
 * Crashlytics, and the message is dropped without a notification.
 */
package dk.jp.android.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.analytics.nonBlankOrNull
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.jp.android.R.drawable as DrawableIds
import dk.jp.android.R.string as StringResources

/**
 * A subclass of [FirebaseMessagingService] that shows received Firebase Cloud Messaging
 * messages as notifications.
 *
 */
class FCMMessageService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val tag = "FCMessageService"

        val crashlytics = Firebase.crashlytics
        try {
            val notificationManager = NotificationManagerCompat.from(applicationContext)

            if (!notificationManager.areNotificationsEnabled()) {
                return
            }

            //Copy data out of the received message
            val KEY_MESSAGE = getString(StringResources.firebase_cloud_messages_key_message)
            val KEY_ID = getString(StringResources.firebase_cloud_messages_key_id)
            val KEY_URL = getString(StringResources.firebase_cloud_messages_key_url)

            var body = remoteMessage.data[KEY_MESSAGE]
            var (id, url) = remoteMessage.data[KEY_ID] to remoteMessage.data[KEY_URL]

            //Time to live in milliseconds, used as the notification timeout
            val ttl: Long? = try {
                 // RemoteMessage.ttl is in seconds; a ttl of 3600, for example, becomes 3,600,000
                 // ms for setTimeoutAfter.
                 remoteMessage.ttl * DateUtils.SECOND_IN_MILLIS
            } catch (e: Exception) {
                JPLog.logException(crashlytics, tag, e.fillInStackTrace(), "")
                null
            }

            //Fall back to the notification body if we didn't find any data payload
            if (body == null) {
                body = remoteMessage.notification?.body
            }

            //Always log the values we send into crashlytics in case a crash
            // happens later down the line in the future
            with(crashlytics) {
                // orEmpty keeps setCustomKey from receiving null, so a missing field is recorded
                // as an empty value.
                setCustomKey(KEY_ID, id.orEmpty())
                setCustomKey(KEY_URL, url.orEmpty())
                setCustomKey(KEY_MESSAGE, body.orEmpty())
            }

            //Take the title from the message notification, falling back to the app name
            val title = remoteMessage.notification?.title?.nonBlankOrNull()
                ?: getString(StringResources.app_name)

            // The same id names the builder's channel and the channel created below, so on API 26
            // and later the notification lands on that channel.
            val notificationChannelId = "NOTIFICATION_CHANNEL_COMMON"

            val builder =
                NotificationCompat.Builder(this, notificationChannelId)
                    .setSmallIcon(DrawableIds.ic_logo_simple_notification, 100)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setStyle(
                        NotificationCompat.BigTextStyle().bigText(body)
                    )
                    .setColor(Color.WHITE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentText(body)
                    .apply {
                        val sentTime = remoteMessage.sentTime
                        setWhen(sentTime)
                        // A sentTime of 0 or less hides the timestamp instead of showing that
                        // value.
                        setShowWhen(sentTime > 0)
                        // Without a ttl the notification has no timeout and stays until it is
                        // dismissed or replaced.
                        ttl?.let { timeout ->
                            setTimeoutAfter(timeout)
                        }
                    }

            //Decide on an id and fall back to the current time
            val safeId = id?.let {
                try {
                    // An id of "42" gives notification id 42; an id of "abc" throws, is logged and
                    // yields null, so the current time is used, of which toInt keeps only the low
                    // 32 bits.
                    it.toInt()
                } catch (e: NumberFormatException) {
                    JPLog.logException(crashlytics, tag, e.fillInStackTrace(), "")
                    null
                }
            } ?: System.currentTimeMillis().toInt()

            // CLEAR_TOP finishes any activities above an existing ArticleListActivity in the task;
            // id and url extras are added only when present.
            val intent = Intent(this, ArticleListActivity::class.java).also {
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                id?.let { id ->
                    it.putExtra(KEY_ID, id)
                }
                url?.let { url ->
                    it.putExtra(KEY_URL, url)
                }
            }

            // safeId doubles as the request code, so messages with different ids get separate
            // PendingIntents, while a repeated id updates the existing intent's extras.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    this, safeId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            try {
                // Removes a channel whose id is the lowercase form of the current one; a failure
                // here is only logged, and posting continues.
                notificationManager.deleteNotificationChannel(notificationChannelId.lowercase())
            } catch (e: Exception) {
                JPLog.logException(crashlytics, tag, e.fillInStackTrace())
            }

            // Channels exist only from API 26, and creating one with an id that already exists
            // does not add a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        notificationChannelId,
                        getString(StringResources.notification_channel_common_name),
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply { setShowBadge(true) }
                        .apply { lockscreenVisibility = Notification.VISIBILITY_PUBLIC })
            }
            // Posting with an id that is already shown replaces that notification instead of
            // adding another.
            notificationManager.notify(safeId, builder.build())

        } catch (e: Exception) {
            JPLog.logException(crashlytics, tag, e.fillInStackTrace())
            return
        }

    }


    /**
     * The new token is only logged at debug level and is not stored or sent anywhere here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        JPLog.logDebug("FCMessageService", "Got a new Token")
    }

}
