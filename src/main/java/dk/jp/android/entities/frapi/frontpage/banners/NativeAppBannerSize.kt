/*
 * Serializable banner dimensions; width and height may each be missing.
 */
package dk.jp.android.entities.frapi.frontpage.banners

import kotlinx.serialization.Serializable

@Serializable
data class NativeAppBannerSize (
    val height: Int?,
    val width: Int?
)
