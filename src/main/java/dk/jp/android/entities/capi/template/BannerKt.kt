/*
 * Picks the size that a banner is requested with.
 */
@file:JvmName("BannerKt")

package dk.jp.android.entities.capi.template

import dk.jp.android.features.bannerAds.BannerAdSize

/** The first size with a numeric width and height, or null when there is none. */
fun Banner.toBannerAdSize(): BannerAdSize? = sizes?.firstNotNullOfOrNull { size ->
    val width = size.width?.toIntOrNull()
    val height = size.height?.toIntOrNull()
    // Sizes arrive as strings, so width "320" with height "auto" is skipped and a later "300" by
    // "250" is taken.
    if (width != null && height != null) BannerAdSize(width = width, height = height) else null
}
