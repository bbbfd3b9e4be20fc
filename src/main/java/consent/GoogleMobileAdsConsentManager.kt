package consent

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import java.lang.ref.WeakReference

/**
 * The ad SDK's own consent state (User Messaging Platform): whether ads may be requested and
 * which consent forms apply. The activity is kept weakly for showing a form.
 */
class GoogleMobileAdsConsentManager(context: Context) {
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context.applicationContext ?: context)

    private var activityReference: WeakReference<out Activity>? = null

    fun setActivity(activity: WeakReference<out Activity>) {
        activityReference = activity
    }

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    fun isConsentFormAvailable(): Boolean = consentInformation.isConsentFormAvailable

    fun isPrivacyOptionsRequired(): Boolean =
        consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    fun isConsentRequired(): Boolean = consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
}
