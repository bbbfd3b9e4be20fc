/*
 * Converts parsed banner sizes to ad sizes and keeps their order.
 */
@file:JvmName("NativeAppBannerSizeKt")

package dk.jp.android.entities.frapi.frontpage.banners

import dk.jp.android.features.bannerAds.BannerAdSize

fun List<NativeAppBannerSize>.toBannerAdSizeList(): List<BannerAdSize> {
    return this.mapNotNull {
        // An entry missing either dimension is dropped, so the result may be shorter than the
        // input or empty.
        if (it.width != null && it.height != null) {
            BannerAdSize(
                width = it.width,
                height = it.height
            )
        } else {
            null
        }
    }
}
