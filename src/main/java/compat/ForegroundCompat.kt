/*
 * Forwards to ServiceCompat.startForeground, which passes the foreground service type only on API
 * levels that support it.
 */
package compat

import android.app.Notification
import android.app.Service
import androidx.core.app.ServiceCompat

/** Starts a service in the foreground with a foreground service type (API 29+). */
object ForegroundCompat {
    fun startForegroundCompat(service: Service, notificationId: Int, notification: Notification, type: Int) {
        ServiceCompat.startForeground(service, notificationId, notification, type)
    }
}
