package dk.jp.android.entities.capi.template

import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.features.bannerAds.BannerAdSize
import kotlinx.serialization.Serializable

/**
 * An ad banner of a template block: its ad units (with and without consent) and sizes.
 */
@Serializable
@IgnoreExtraProperties
data class Banner(
    var adUnitPath: String? = null,
    var noConsentAdUnitPath: String? = null,
    var sizes: List<BannerSize>? = null,
) {
    val correctAdUnitId: String?
        get() = adUnitPath

    val correctNoConsentAdUnitId: String?
        get() = noConsentAdUnitPath

    /** The first size with a numeric width and height, or null when there is none. */
    fun toBannerAdSize(): BannerAdSize? = sizes?.firstNotNullOfOrNull { size ->
        val width = size.width?.toIntOrNull()
        val height = size.height?.toIntOrNull()
        if (width != null && height != null) BannerAdSize(width = width, height = height) else null
    }
}
