package dk.jp.android.features.bannerAds

import kotlinx.serialization.Serializable

/** One size a banner slot accepts, in dp. */
@Serializable
data class BannerAdSize(
    val width: Int,
    val height: Int,
)
