package app.article.blocks

import org.jsoup.select.Elements as ContentItems

/**
 * Lists are unordered unless ordered is passed as true.
 */
class ListBlock(
    val listOfListItems: ContentItems,
    val ordered: Boolean = false
): ContentItem {
    override val viewType: Int = 11
}
