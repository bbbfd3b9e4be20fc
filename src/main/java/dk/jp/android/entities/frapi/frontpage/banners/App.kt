/*
 * Serializable wrapper carrying the optional native app banner block of frontpage banners.
 */
package dk.jp.android.entities.frapi.frontpage.banners

import kotlinx.serialization.Serializable

@Serializable
data class App (
        var nativeAppBanners: NativeAppBanners?
)
