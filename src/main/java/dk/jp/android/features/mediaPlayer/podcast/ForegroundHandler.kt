/*
 * Listens for player notifications and moves the service into the foreground whenever a posted
 * notification is ongoing.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.app.Notification
import android.content.pm.ServiceInfo
import android.os.Build
import compat.ForegroundCompat
import com.google.android.exoplayer2.ui.PlayerNotificationManager

class ForegroundHandler(private val service: PodcastService) : PlayerNotificationManager.NotificationListener {

    override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
        // A notification that is not ongoing leaves the foreground state untouched in this
        // listener.
        if (ongoing) {
            // From Android Q onward, the media playback service type is passed with the foreground
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.startForegroundCompat(
                    service,
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                )
            } else {
                service.startForeground(notificationId, notification)
            }
        }
    }

}
