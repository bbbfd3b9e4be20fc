/*
 * Holds a review box's rating type, title, teaser and rating text plus optional detail content
 * items, view type 5.
 */
package app.article.blocks

import dk.jp.android.entities.capi.article.ReviewBoxItem

class ReviewBlock(
    val ratingType: String?,
    val title: String?,
    val teaser: String?,
    val rating: String?,
    val details: List<ContentItem>?
): ContentItem {
    companion object ReviewBlockFactory {
        /**
         * Each field stays null when item is null; the detail list is passed through unchanged.
         */
        fun create(item: ReviewBoxItem?, list: List<ContentItem>?): ReviewBlock {
            return ReviewBlock(
                ratingType = item?.ratingType,
                title = item?.title,
                teaser = item?.teaser,
                rating = item?.rating,
                details = list
            )
        }
    }

    override val viewType: Int = 5
}
