/*
 * Maps an article's top images through TopImagesUtils for a view type 13 item; null stays null.
 */
package app.article.blocks

import coordinator.TopImagesUtils
import dk.jp.android.entities.capi.article.Article

internal class TopImagesBlock(article: Article): ContentItem {
    override val viewType: Int = 13
    val topImages = article.topImages?.let { topImages ->
        TopImagesUtils.mapTopImages(topImages)
    }
}
