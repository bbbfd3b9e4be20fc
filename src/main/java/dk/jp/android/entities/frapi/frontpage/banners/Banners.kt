package dk.jp.android.entities.frapi.frontpage.banners

import dk.jp.android.features.bannerAds.BannerAds
import kotlinx.serialization.Serializable

@Serializable
data class Banners (
        val app: dk.jp.android.entities.frapi.frontpage.banners.App?
) {

    /**
     * Returns null when app or its nativeAppBanners is absent.
     */
    fun toBannerAds() : BannerAds? {
        return app?.nativeAppBanners?.toBannerAds()
    }
}
