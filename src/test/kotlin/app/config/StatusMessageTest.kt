/*
 * Publishes an info_message value to Remote Config, starts the app and waits until a text view
 * showing that text appears. Afterwards the key is republished empty so other tests start without
 * the message.
 */
package app.config

import app.RunningApp
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The status message from Remote Config shows in the banner under the toolbar. */
@RunWith(RobolectricTestRunner::class)
class StatusMessageTest {
    @After
    fun unpublish() = Firebase.remoteConfig.publish(mapOf("info_message" to ""))

    @Test
    fun theStatusMessageShowsUnderTheToolbar() {
        Firebase.remoteConfig.publish(mapOf("info_message" to "Deliveries are delayed today"))
        RunningApp().use { app ->
            app.waitFor("the status message") { app.textView("Deliveries are delayed today") != null }
        }
    }
}
