/*
 * Interface only: an implementation supplies the app identity and version string, the device data
 * the back end receives, and the stored consent answer, which setConsentChosen writes and
 * isConsentChosen reads back; consentStateFlow streams consent changes as events.
 */
package app.auth

import app.model.AppInfo
import app.model.ConsentStateEvent
import dk.jp.jpauthmanager.entities.bff.accessManagement.DeviceInformation
import kotlinx.coroutines.flow.Flow

/**
 * The app and device facts the back end, the tracker and the settings screen report, and whether
 * the user has answered the consent dialog.
 */
interface DeviceInformationProvider {
    var appInfo: AppInfo

    /** e.g. "1.2.3 (99)" */
    fun getAppVersionString(): String

    fun getDeviceInformation(): DeviceInformation

    /** The block appended to feedback e-mails. */
    fun getDeviceDescription(): String

    fun setConsentChosen(value: Boolean)

    fun isConsentChosen(): Boolean

    /** The id to report under: the device's id with consent, otherwise an anonymous placeholder. */
    fun consentStateFlow(): Flow<ConsentStateEvent>
}
