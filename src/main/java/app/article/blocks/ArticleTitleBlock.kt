/*
 * Takes an article's header fields into a content item of view type 1.
 */
package app.article.blocks

import dk.jp.android.entities.capi.article.Article

internal class ArticleTitleBlock(article: Article): ContentItem {
    override val viewType: Int = 1
    val title: String? = article.titles?.default?.trim()
    val teaser: String? = article.teasers?.default
    val publishedTime: String? = article.publishData?.publishedTimeFormatted
    val updateInfo: String? = article.updateInfo
    /**
     * A null lock flag from the article counts as unlocked.
     */
    val locked: Boolean = article.locked ?: false
    val timeLabel = article.getRelativeTime()
}
