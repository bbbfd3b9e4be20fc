/*
 * Serializable banner section whose toBannerAds walks from app to nativeAppBanners and returns
 * null if either is absent.
 */
package dk.jp.android.entities.frapi.frontpage.banners

import dk.jp.android.features.bannerAds.BannerAds
import kotlinx.serialization.Serializable

@Serializable
data class Banners (
        val app: App?
) {

    fun toBannerAds() : BannerAds? {
        return app?.nativeAppBanners?.toBannerAds()
    }
}
