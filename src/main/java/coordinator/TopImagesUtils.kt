package coordinator

import dk.jp.android.entities.capi.article.TopImagesItem

/**
 * Prepares lists of list items and cache entries for showing and storing, and an article's top images.
 */
object TopImagesUtils {

    /**
     * The items that are present; null when none are left, so callers skip the empty case.
     */
    fun <T : Any> process(items: List<T?>?): List<T>? = items?.filterNotNull()?.takeIf { it.isNotEmpty() }

    /** The top images as the article screen shows them (already typed in the content JSON). */
    fun mapTopImages(topImages: List<TopImagesItem>): List<TopImagesItem> = topImages
}
