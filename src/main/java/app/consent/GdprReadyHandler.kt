/*
 * Handles a ready status by building a diagnostic text on the main dispatcher and resuming a
 * waiting continuation with it. The text lives in a shared Ref, so other holders of the same
 * reference see every appended line. The consent flags from the consent management come first.
 * After them come the categories sorted by a(), the services sorted by e(), and the consents from
 * g(), all taken from the object returned by j0_2.a().
 */
package app.consent

import com.usercentrics.sdk.UsercentricsReadyStatus
import dk.jp.common.JPLog
import com.usercentrics.sdk.j0_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class GdprReadyHandler(
    private val scope: CoroutineScope,
    private val continuation: Continuation<String>,
    private val text: Ref.ObjectRef<String>,
    private val consentManagement: UsercentricsConsentManagement,
) : (UsercentricsReadyStatus) -> Unit {
    override fun invoke(status: UsercentricsReadyStatus) {
        onReady(status)
    }

    /**
     * The status value is not read, so every status produces the same text.
     */
    fun onReady(status: UsercentricsReadyStatus) {
        JPLog.logDebug("UsercentricsConsentManagement", "getGDPRConsentString() before launch(Dispatchers.Main)")
        scope.launch(Dispatchers.Main) {
            buildConsentString()
        }
    }

    private fun buildConsentString() {
        val cmpService = j0_2.a()
        // Each step appends to text.element, so whatever was already in the shared text stays at
        // the front.
        text.element = text.element + "\n\n" + "Consent status:"
        text.element =
            text.element + "\n" + "isConsentDependentBannerAdsEnabled(): " + consentManagement.isConsentDependentBannerAdsEnabled()
        text.element =
            text.element + "\n" + "isExternalWebContentEnabled(): " + consentManagement.isExternalWebContentEnabled()
        text.element =
            text.element + "\n" + "isGemiusCookiesEnabled(): " + consentManagement.isGemiusCookiesEnabled()
        text.element =
            text.element + "\n" + "isFirebaseAnalyticsEnabled(): " + consentManagement.isFirebaseAnalyticsEnabled()
        text.element =
            text.element + "\n" + "isFirebasePerformanceEnabled(): " + consentManagement.isFirebasePerformanceEnabled()
        text.element =
            text.element + "\n" + "isSendingTrackingInfoToSnowplowEnabled(): " + consentManagement.isSendingTrackingInfoToSnowplowEnabled()
        // The heading is written only at index 0, so an empty list adds neither heading nor lines.
        cmpService.f().a().sortedWith(compareBy { category -> category.a() })
            .forEachIndexed { index, usercentricsCategory ->
                if (index == 0) run {
                    text.element = text.element + "\n\nCMP Categories:"
                }
                text.element =
                    text.element + "\n" + "categorySlug=${usercentricsCategory.a()}, description=${usercentricsCategory.b()}, isEssential=${usercentricsCategory.d()}, label=${usercentricsCategory.c()}"
            }
        cmpService.f().b().sortedWith(compareBy { service -> service.e() })
            .forEachIndexed { index, service ->
                if (index == 0) run {
                    text.element = text.element + "\n\nCMP Services:"
                }
                text.element =
                    text.element + "\n" + "categorySlug=${service.e()}, templateId=${service.B()}, " +
                            "subConsents=${service.z()}, " +
                            "adminSettingsId=${service.d()}, " +
                            "dataProcessor=${service.i()} ..."
            }
        // Consents are not sorted and keep the order g() returns them in.
        cmpService.g().forEachIndexed { index, consent ->
            if (index == 0) run {
                text.element =
                    text.element + "\n\nConsents:"
            }
            text.element =
                text.element + "\n" + "templateId=${consent.c()}, status=${consent.b()}, type=${consent.d()}, dataProcessor=${consent.a()}, version=${consent.e()}"
        }
        // The continuation is resumed with the complete text before the final log line is written.
        continuation.resume(text.element)
        JPLog.logDebug("UsercentricsConsentManagement", "getGDPRConsentString() done")
    }
}
