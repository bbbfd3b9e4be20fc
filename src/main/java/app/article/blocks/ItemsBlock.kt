/*
 * Holds a possibly null list of light articles as a view type 7 item; the factory stores its list
 * unchanged.
 */
package app.article.blocks

import dk.jp.android.entities.capi.article.ArticleLight

class ItemsBlock(val items: List<ArticleLight>?): ContentItem {
    override val viewType: Int = 7

    companion object ItemsBlockFactory {
        fun fromRelatedArticles(list: List<ArticleLight>?): ItemsBlock {
            return ItemsBlock(
                items = list
            )
        }
    }
}
