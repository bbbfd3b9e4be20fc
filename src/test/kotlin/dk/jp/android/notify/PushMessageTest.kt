/*
 * Feeds push messages to FCMMessageService as start intents carrying articleId, message and title
 * extras, then checks the posted notification through Robolectric's NotificationManager shadow.
 * The first test launches a fresh running app with the notification's saved content intent, which
 * opens the article the way a tap would. The second test turns system notifications off first and
 * expects nothing posted.
 */
package dk.jp.android.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.RunningApp
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A push message becomes a notification; tapping it opens the message's article. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    @Test
    fun aPushMessagePostsANotificationWhoseTapOpensItsArticle() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val message = Intent(context, FCMMessageService::class.java)
            .putExtra("articleId", "10005")
            .putExtra("message", "New rules for ship fuel")
            .putExtra(FirebaseMessagingService.EXTRA_TITLE, "Breaking")
        // The assertions that follow read the notification at once, so the service must post it
        // within startCommand.
        Robolectric.buildService(FCMMessageService::class.java, message).create().startCommand(0, 1)

        // single() fails if the message posted no notification or more than one.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Breaking", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("New rules for ship fuel", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The shadow exposes the intent the pending intent would deliver, and RunningApp(tap)
        // starts the activity with it as a tap would.
        val tap: Intent = shadowOf(notification.contentIntent).savedIntent
        RunningApp(tap).use { app ->
            app.waitFor("the article of the message") {
                app.activity.isArticleViewShown() && app.textView("New fuel rules take effect next month") != null
            }
        }
    }

    @Test
    fun noNotificationWhileNotificationsAreOff() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        val message = Intent(context, FCMMessageService::class.java).putExtra("articleId", "10005").putExtra("message", "Text")
        Robolectric.buildService(FCMMessageService::class.java, message).create().startCommand(0, 1)
        // The message reached the service, yet nothing may be posted while the system has
        // notifications disabled.
        assertEquals(0, notifications.allNotifications.size)
    }
}
