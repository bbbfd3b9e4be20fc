/*
 * Carries a whole Article as one content item, view type 19.
 */
package app.article.blocks

import dk.jp.android.entities.capi.article.Article

class ArticleBlock(val article: Article): ContentItem {
    override val viewType: Int = 19
}
