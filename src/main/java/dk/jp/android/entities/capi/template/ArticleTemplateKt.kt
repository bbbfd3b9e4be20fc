/*
 * Gives these extension functions the Java class name ArticleTemplateKt; the public function pairs
 * phone and tablet banners by position, using a private helper that flattens a block list into
 * sized BannerAds.
 */
@file:JvmName("ArticleTemplateKt")

package dk.jp.android.entities.capi.template

import dk.jp.android.features.bannerAds.BannerAd
import dk.jp.android.features.bannerAds.BannerAds

/**
 * The article screen's banners in template order (the first goes above the article, the next
 * below it): the n-th banner of the phone blocks on small screens with the n-th banner of the
 * tablet blocks on large ones. A banner without a usable size is left out.
 */
fun ArticleTemplate.toBannerAdsList(): List<BannerAds> {
    val small = blocks.bannerAdList()
    val large = blocksTablet.bannerAdList()
    // The result is as long as the phone list: with 2 phone and 3 tablet banners the third tablet
    // banner is dropped, and with 3 and 1 the last two pairs get null.
    return small.mapIndexed { index, bannerAd -> BannerAds(bannerAd, large.getOrNull(index)) }
}

/**
 * A null list or null block adds nothing, and each BannerAd carries only the first usable size.
 */
private fun List<BlockItem?>?.bannerAdList(): List<BannerAd> =
    orEmpty().filter { it?.blockType == BlockType.BANNER }
        .flatMap { it?.banners.orEmpty() }
        .mapNotNull { banner ->
            banner.toBannerAdSize()?.let { size ->
                BannerAd(banner.correctAdUnitId, banner.correctNoConsentAdUnitId, listOf(size))
            }
        }
