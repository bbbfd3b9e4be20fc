/*
 * Serializable banner entry that toBannerAd converts into a BannerAd. It returns null when the ad
 * manager flag is off, when sizes are missing, or when both ad unit paths are null.
 */
package dk.jp.android.entities.frapi.frontpage.banners

import app.AuthConstants
import dk.jp.android.features.bannerAds.BannerAd
import kotlinx.serialization.Serializable

@Serializable
data class NativeAppBannerItem (
        val adUnitPath: String?,
        val noConsentAdUnitPath: String?,
        val sizes: List<NativeAppBannerSize>?
) {

    private val correctAdUnitId: String?
        get() = adUnitPath

    private val correctNoConsentAdUnitId: String?
        get() = noConsentAdUnitPath

    fun toBannerAd(): BannerAd? {
        // Banner ads are only built when this flag is set
        if (!AuthConstants.googleAdManager_enabled) return null
        // A null sizes list stops the conversion with null.
        val sizes = sizes?.toBannerAdSizeList() ?: return null

        val adUnitId = correctAdUnitId
        val noConsentAdUnitId = correctNoConsentAdUnitId
        // One path is enough: a null adUnitPath with a noConsentAdUnitPath set still builds a
        // BannerAd that carries a null id.
        return if (adUnitId == null && noConsentAdUnitId == null) null else BannerAd(adUnitId, noConsentAdUnitId, sizes)
    }
}
