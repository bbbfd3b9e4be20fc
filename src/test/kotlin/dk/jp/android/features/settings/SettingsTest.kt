/*
 * Opens settings from the drawer's settings button and checks three things: the version summary,
 * that the notification switch drops and restores the news topic subscription, and that with
 * system notifications off a permission row replaces the switch. subscribed checks the topic set
 * while holding that set's lock, so a writer that locks it too cannot change it mid-check.
 */
package dk.jp.android.features.settings

import android.app.NotificationManager
import android.view.View
import androidx.preference.Preference
import app.RunningApp
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging
import dk.jp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings from the drawer's settings button with the app's version; the notification switch follows through to the push topic. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun subscribed() = synchronized(Firebase.messaging.topics) { "news" in Firebase.messaging.topics }

    @Test
    fun notificationSwitchChangesTheTopicSubscription() = RunningApp().use { app ->
        app.waitFor("the front page and the topic subscription") { app.lists().isNotEmpty() && subscribed() }
        app.activity.findViewById<View>(R.id.settings_button).performClick()
        app.waitFor("the settings screen") { app.textView("Notifikationer") != null }
        val settings = app.activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        assertEquals("5.5.8 (19369)", settings.findPreference<Preference>("version")!!.summary)

        // Each tap flips the switch, and the waits show the change reaches the topic in both
        // directions.
        app.tap("Notifikationer")
        app.waitFor("the topic to be dropped") { !subscribed() }
        app.tap("Notifikationer")
        app.waitFor("the topic to be subscribed again") { subscribed() }
    }

    @Test
    fun withNotificationsOffSettingsOffersToAllowThemInsteadOfTheSwitch() = RunningApp().use { app ->
        shadowOf(app.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        app.waitFor("the front page") { app.lists().isNotEmpty() }
        app.activity.findViewById<View>(R.id.settings_button).performClick()
        app.waitFor("the settings screen") { app.textView("Tillad notifikationer") != null }
        // The switch's title must be absent, not merely disabled.
        assertNull(app.textView("Notifikationer"))
    }
}
