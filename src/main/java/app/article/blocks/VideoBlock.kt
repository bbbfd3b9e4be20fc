/*
 * Exposes an article's top images and video, both possibly null, as a content item of view type 6.
 */
package app.article.blocks

import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.article.TopImagesItem
import dk.jp.android.entities.capi.article.Video

internal class VideoBlock(article: Article): ContentItem {
    override val viewType: Int = 6
    val topImages: List<TopImagesItem>? = article.topImages
    val video: Video? = article.video
}
