// Stand-in for an FCM message (Firebase is not served): what a caller hands the messaging service.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
    val ttl: Int = 0,
    val sentTime: Long = 0,
) {
    class Notification(val title: String?, val body: String?)
}
