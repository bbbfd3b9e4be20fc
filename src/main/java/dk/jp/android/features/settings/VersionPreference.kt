package dk.jp.android.features.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import app.analytics.DeviceInformationLocator
import dk.jp.android.R.layout as LayoutIds

/**
 * VersionPreference is a custom preference that displays the version of the application.
 *
 * @constructor Initializes a new instance of VersionPreference.
 * @param context The context in which the preference is created.
 * @param attrs The attribute set for the preference.
 * @param defStyleAttr The default style attribute for the preference.
 */
class VersionPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : Preference(context, attrs, defStyleAttr) {
    init {
        val applicationContext = context.applicationContext

        // The application context is used rather than the context the preference is inflated with.
        val locator = DeviceInformationLocator(applicationContext)
        val deviceInformation = locator.deviceInformation

        setLayoutResource(LayoutIds.preference_version)
        // The version is read once, at inflation, and is not refreshed later.
        summary = deviceInformation.getAppVersionString()
    }
}
