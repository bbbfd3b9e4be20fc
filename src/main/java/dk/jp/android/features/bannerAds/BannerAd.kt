/*
 * Describes a banner slot and its placement. The copy helpers change only the placement, and the
 * has* methods derive the frame's top and bottom parts from it.
 */
package dk.jp.android.features.bannerAds

import kotlinx.serialization.Serializable

/**
 * One banner slot: the ad unit used with the ad consent, the one used without it, and the sizes.
 * The placement decides the frame: a banner below other content (CHILD) gets the top view and
 * divider, the first banner of a list (PARENT) does not.
 */
@Serializable
data class BannerAd(
    val adUnitId: String?,
    val noConsentAdUnitId: String?,
    val sizes: List<BannerAdSize>,
    val placement: Placement = Placement.PARENT,
) {
    /**
     * FALLBACK gets no top parts, no bottom view and no bottom divider.
     */
    enum class Placement { PARENT, CHILD, FALLBACK }

    fun parent(): BannerAd? = copy(placement = Placement.PARENT)

    fun child(): BannerAd? = copy(placement = Placement.CHILD)

    /** The same slot shown where no other banner could be placed. */
    fun copyFallback(): BannerAd = copy(placement = Placement.FALLBACK)

    /**
     * Only CHILD gets the top view and top divider, so PARENT gets only the bottom parts.
     */
    fun hasTopView(): Boolean = placement == Placement.CHILD

    /**
     * True for PARENT and CHILD.
     */
    fun hasBottomView(): Boolean = placement != Placement.FALLBACK

    fun hasTopDivider(): Boolean = placement == Placement.CHILD

    fun hasBottomDivider(): Boolean = placement != Placement.FALLBACK

    /** The ad unit to request: the consented one, or the one for users without ad consent. */
    fun adUnitFor(consentGiven: Boolean): String? = if (consentGiven) adUnitId ?: noConsentAdUnitId else noConsentAdUnitId
}
