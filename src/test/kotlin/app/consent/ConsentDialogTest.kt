/*
 * Drives the consent SDK's dialogs through a running app and checks the three switches on the
 * activity's consentManagement. One test accepts all at first start, then reopens consent from the
 * settings screen and denies all. The other opens the second layer, selects only the marketing
 * item and saves. The answer helper waits for a new, showing AlertDialog, so a dialog already
 * answered is not pressed again.
 */
package app.consent

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import app.RunningApp
import com.usercentrics.sdk.CmpFacade
import dk.jp.android.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The consent dialog at first start and from settings, over the services the stand-in's shipped
 * settings name; the answer sets the tracking, banner-ad and web-content switches the app reads.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentDialogTest {
    /** The SDK keeps its instance across tests: the next test starts on a device that never answered. */
    @After
    fun forget() {
        CmpFacade.clearData()
    }

    @Test
    fun firstStartAsksForConsentAndTheAnswerSwitchesTrackingAndAds() = RunningApp().use { app ->
        val consent = app.activity.consentManagement
        // A null previous accepts any showing dialog; the check requires all five service names in
        // the first layer's message.
        answer(app, null, DialogInterface.BUTTON_POSITIVE) { dialog -> // Accept all
            val message = shadowOf(dialog).message.toString()
            listOf("Usage statistics", "App analytics", "App performance", "Audience measurement", "Ads and embedded content")
                .forEach { assertTrue(message, it in message) }
        }
        // The switches change only after the answer is processed, so the test polls instead of
        // asserting at once.
        app.waitFor("tracking, ads and external web content on") {
            consent.isSendingTrackingInfoToSnowplowEnabled() && consent.isConsentDependentBannerAdsEnabled() &&
                consent.isExternalWebContentEnabled()
        }

        app.waitFor("the front page") { app.lists().isNotEmpty() } // it replaces a screen opened before it loads
        app.activity.findViewById<View>(R.id.settings_button).performClick()
        app.waitFor("the settings screen") { app.textView("Samtykkeindstillinger") != null }
        // Taken before the tap so answer skips this earlier dialog and waits for the one the tap
        // opens.
        val first = ShadowAlertDialog.getLatestAlertDialog()
        app.tap("Samtykkeindstillinger")
        answer(app, first, DialogInterface.BUTTON_NEGATIVE) // Deny all
        app.waitFor("tracking, ads and external web content off") {
            !consent.isSendingTrackingInfoToSnowplowEnabled() && !consent.isConsentDependentBannerAdsEnabled() &&
                !consent.isExternalWebContentEnabled()
        }
    }

    @Test
    fun consentToTheMarketingServiceAloneTurnsAdsAndWebContentOnButNotTracking() = RunningApp().use { app ->
        val consent = app.activity.consentManagement
        answer(app, null, DialogInterface.BUTTON_NEUTRAL) // More: the second layer
        val secondLayer = ShadowAlertDialog.getLatestAlertDialog()
        // Reads each row's label from the adapter so the marketing row is found by its text, not
        // by a fixed position.
        val labels = secondLayer.listView.adapter.let { adapter -> (0 until adapter.count).map { adapter.getItem(it).toString() } }
        val marketing = labels.indexOf("Ads and embedded content (marketing)")
        secondLayer.listView.performItemClick(null, marketing, marketing.toLong())
        // Save is pressed on whichever consent dialog is latest and showing after the item click.
        answer(app, null, DialogInterface.BUTTON_POSITIVE) // Save
        app.waitFor("ads and external web content on") { consent.isConsentDependentBannerAdsEnabled() && consent.isExternalWebContentEnabled() }
        // Tracking is checked only once ads and web content are on, so it reflects the same saved
        // answer.
        assertFalse(consent.isSendingTrackingInfoToSnowplowEnabled())
    }

    /** Waits for a consent dialog other than [previous], hands it to [check] and presses [button]. */
    private fun answer(app: RunningApp, previous: AlertDialog?, button: Int, check: (AlertDialog) -> Unit = {}) {
        // The identity comparison (!==) tells a new dialog apart from the earlier one even if
        // their contents are equal.
        app.waitFor("the consent dialog") {
            ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous && it.isShowing }
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        check(dialog)
        // performClick returns false when the button has no click listener, which fails the test.
        assertTrue(dialog.getButton(button).performClick())
        // Runs what the click posted on the main looper before the caller checks the switches.
        app.idle()
    }
}
