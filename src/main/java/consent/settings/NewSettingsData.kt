/*
 * Bundles Usercentrics settings with an untyped service list and a service count.
 */
package consent.settings

import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings

data class NewSettingsData(
    val data: UsercentricsSettings,
    val services: List<*>,
    val servicesCount: Int,
)
