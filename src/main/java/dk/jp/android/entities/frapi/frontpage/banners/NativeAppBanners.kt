/*
 * Combines the converted small-screen and large-screen banners into one ad set, or returns null
 * when neither converts.
 */
package dk.jp.android.entities.frapi.frontpage.banners

import dk.jp.android.features.bannerAds.BannerAd
import dk.jp.android.features.bannerAds.BannerAds
import kotlinx.serialization.Serializable

@Serializable
data class NativeAppBanners (
    val smallScreen: NativeAppBannerItem?,
    val largeScreen: NativeAppBannerItem?
) {
    fun toBannerAds(): BannerAds? {
        val small: BannerAd? = smallScreen?.toBannerAd()
        val large: BannerAd? = largeScreen?.toBannerAd()

        // One converted side is enough, and the other slot is passed as null.
        return if (small != null || large != null) {
            BannerAds(small, large)
        } else null
    }
}
