package app.consent

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import app.RunningApp
import com.usercentrics.sdk.CmpFacade
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.v2.settings.data.UsercentricsService
import dk.jp.android.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The consent dialog at first start and from settings; the answer sets the tracking and banner-ad
 * switches the app reads (the tracker's service template and a marketing service).
 */
@RunWith(RobolectricTestRunner::class)
class ConsentDialogTest {
    @Before
    fun services() {
        Usercentrics.services = listOf(
            UsercentricsService("1QS3Ube6c", "Usage statistics", "functional"),
            UsercentricsService("adServer01", "Ad server", "marketing"),
        )
    }

    /** The SDK keeps its instance across tests: the next test starts on a device that never answered. */
    @After
    fun forget() {
        Usercentrics.services = emptyList()
        CmpFacade.clearData()
    }

    @Test
    fun firstStartAsksForConsentAndTheAnswerSwitchesTrackingAndAds() = RunningApp().use { app ->
        val consent = app.activity.consentManagement
        answer(app, null, DialogInterface.BUTTON_POSITIVE) // Accept all
        app.waitFor("tracking and ads on") {
            consent.isSendingTrackingInfoToSnowplowEnabled() && consent.isConsentDependentBannerAdsEnabled()
        }

        app.activity.findViewById<View>(R.id.settings_button).performClick()
        app.waitFor("the settings screen") { app.textView("Samtykkeindstillinger") != null }
        val first = ShadowAlertDialog.getLatestAlertDialog()
        app.tap("Samtykkeindstillinger")
        answer(app, first, DialogInterface.BUTTON_NEGATIVE) // Deny all
        app.waitFor("tracking and ads off") {
            !consent.isSendingTrackingInfoToSnowplowEnabled() && !consent.isConsentDependentBannerAdsEnabled()
        }
    }

    @Test
    fun consentToTheMarketingServiceAloneTurnsAdsAndWebContentOnButNotTracking() = RunningApp().use { app ->
        val consent = app.activity.consentManagement
        answer(app, null, DialogInterface.BUTTON_NEUTRAL) // More: the second layer
        val secondLayer = ShadowAlertDialog.getLatestAlertDialog()
        secondLayer.listView.performItemClick(null, 1, 1L) // the ad server
        answer(app, null, DialogInterface.BUTTON_POSITIVE) // Save
        app.waitFor("ads and external web content on") { consent.isConsentDependentBannerAdsEnabled() && consent.isExternalWebContentEnabled() }
        assertFalse(consent.isSendingTrackingInfoToSnowplowEnabled())
    }

    /** Waits for a consent dialog other than [previous] and presses [button]. */
    private fun answer(app: RunningApp, previous: AlertDialog?, button: Int) {
        app.waitFor("the consent dialog") {
            ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous && it.isShowing }
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.getButton(button).performClick())
        app.idle()
    }
}
