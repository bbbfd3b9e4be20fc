package coordinator

import dk.jp.android.entities.capi.article.TopImagesItem

/**
 * Helpers for an article's top images.
 */
object TopImagesUtils {
    /** The top images as the article screen shows them (already typed in the content JSON). */
    fun mapTopImages(topImages: List<TopImagesItem>): List<TopImagesItem> = topImages
}
