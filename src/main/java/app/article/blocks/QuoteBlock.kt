/*
 * Holds a quote's text and source as a view type 4 item; a null QuoteBoxesItem gives both as null.
 */
package app.article.blocks

import dk.jp.android.entities.capi.article.QuoteBoxesItem

class QuoteBlock(
    val source: String?,
    val text: String?
): ContentItem {
    companion object QuoteBlockFactory {
        fun create(item: QuoteBoxesItem?): QuoteBlock {
            return QuoteBlock(
                source = item?.source,
                text = item?.text
            )
        }
    }

    override val viewType: Int = 4
}
