/*
 * Supplies a per-install identifier, the app version and device details, and stores and reports
 * the user's consent choice. The constructor first reads or creates the identifier in the private
 * "application" preferences, then reads package info once into appInfo. Later getters format these
 * cached values, while getDeviceDescription looks up the application label on each call.
 * consentStateFlow reports the real identifier only when the consent manager says consent is
 * given.
 */
package app.analytics

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import app.auth.DeviceInformationProvider
import consent.AbstractConsentManagement
import app.model.AppInfo
import app.model.ConsentStateEvent
import dk.jp.jpauthmanager.entities.bff.accessManagement.DeviceInformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.util.UUID

class AppDeviceInformation(
    private val applicationContext: Context,
    private val abstractConsentManagement: AbstractConsentManagement,
) : DeviceInformationProvider {
    /**
     * Set once in init; lateinit so consentStateFlow can check isInitialized before reading it.
     */
    private lateinit var applicationID: String

    override var appInfo: AppInfo

    private val preferences =
        applicationContext.getSharedPreferences("application", Context.MODE_PRIVATE)

    private val applicationIdKey = "APPLICATION_ID_KEY"

    /**
     * Order matters: the identifier and appInfo must both be set before any override runs, since
     * the getters read them without checks.
     */
    init {
        loadOrCreateApplicationId()
        appInfo = loadAppInfo()
    }

    override fun getAppVersionString(): String {
        // e.g. "1.2.3 (99)"
        return "${appInfo.appVersion} (${appInfo.buildNo})"
    }

    /**
     * Pairs the persisted install identifier with the manufacturer and model joined by a space.
     */
    override fun getDeviceInformation(): DeviceInformation {
        return DeviceInformation(
            applicationID,
            "${Build.MANUFACTURER} ${Build.MODEL}"
        )
    }

    override fun getDeviceDescription(): String {
        val pm: PackageManager = applicationContext.packageManager
        var applicationName: CharSequence = ""
        try {
            val applicationInfo: ApplicationInfo
            // API 33 and later take a flags object; older levels use the deprecated int overload,
            // where 0 means no extra flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationInfo = pm.getApplicationInfo(
                    applicationContext.applicationInfo.packageName,
                    PackageManager.ApplicationInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                applicationInfo = pm.getApplicationInfo(
                    applicationContext.applicationInfo.packageName,
                    0,
                )
            }
            // If the lookup throws NameNotFoundException, the label stays empty and the
            // description is still built.
            applicationName = pm.getApplicationLabel(applicationInfo)
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        val packageName = applicationContext.packageName
        val appVersion = getAppVersionString()
        val deviceManufacturer = Build.MANUFACTURER
        val deviceModel = Build.MODEL
        val osVersion = Build.VERSION.RELEASE

        return "\n\n\n----------------------------------------------------\n" +
            "App: $applicationName ($packageName)\n" +
            "Version: $appVersion\n" +
            "Device: $deviceManufacturer, $deviceModel\n" +
            "OS: $osVersion"
    }

    /**
     * Written asynchronously with apply(). isConsentChosen reads the same key and returns false
     * until this has been called.
     */
    override fun setConsentChosen(value: Boolean) {
        preferences
            .edit()
            .putBoolean("consentHasBeenChosenKey", value)
            .apply()
    }

    /**
     * Emits a single event and completes; the work runs on Dispatchers.Default whatever the
     * collector's context.
     */
    override fun consentStateFlow(): Flow<ConsentStateEvent> = flow {
        val anonymizedId = "99999999-9999-9999-9999-999999999999"
        val knownId = if (this@AppDeviceInformation::applicationID.isInitialized) {
            applicationID
        } else {
            anonymizedId
        }
        // Without consent the anonymized id is reported, even when a real identifier exists.
        emit(
            ConsentStateEvent(
                applicationIdForReporting = if (abstractConsentManagement.isConsentGiven()) knownId else anonymizedId
            )
        )
    }.flowOn(Dispatchers.Default)

    override fun isConsentChosen(): Boolean =
        preferences.getBoolean("consentHasBeenChosenKey", false)

    /**
     * When loadPackageInfo returns null, appVersion is null and buildNo becomes the text "null",
     * because toString is applied to a null Long; getAppVersionString then gives "null (null)".
     */
    private fun loadAppInfo(): AppInfo {
        val packageInfo: PackageInfo? = loadPackageInfo()
        return AppInfo(
            appCode = "Android",
            appVersion = packageInfo?.versionName,
            buildNo = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it) }
                .toString()
        )
    }

    /**
     * Any exception, not only NameNotFoundException, yields null here.
     */
    private fun loadPackageInfo(): PackageInfo? {
        val packageName = applicationContext.packageName
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.packageManager.getPackageInfo(
                    packageName, PackageManager.PackageInfoFlags.of(
                        0L,
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                applicationContext.packageManager.getPackageInfo(packageName, 0)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reuses the stored identifier if present. Otherwise it stores a random UUID with apply() and
     * uses it at once, so the value stays stable across launches until the preferences are
     * cleared.
     */
    private fun loadOrCreateApplicationId() {
        val existingId = preferences.getString(applicationIdKey, null)
        if (existingId != null) {
            applicationID = existingId
            return
        }
        val newId = UUID.randomUUID().toString()
        preferences.edit().putString(applicationIdKey, newId).apply()
        applicationID = newId
    }
}
