/*
 * Marks an empty margin item in article content lists.
 */
package dk.jp.android.features.bannerAds

import app.article.blocks.ContentItem

/**
 * A margin block after a bottom banner ad in an article's content list (when no related articles
 * follow); ArticleContentAdapter renders it with BannerAdContentHolder, which shows nothing of its own.
 */
class BannerAdMargin : ContentItem {
    /**
     * View type that the content adapter switches on for this item.
     */
    override val viewType: Int = 21
}
