package app.article.blocks

class ItemsBlock(val items: List<ContentItem>?): ContentItem {
    override val viewType: Int = 7

    companion object ItemsBlockFactory {
        /**
         * Passes the list through unchanged, null included.
         */
        fun create(list: List<ContentItem>?): ItemsBlock {
            return ItemsBlock(
                items = list
            )
        }
    }
}
