/*
 * Holds parsed list item elements and whether the list is ordered, view type 11.
 */
package app.article.blocks

import org.jsoup.select.Elements

class ListBlock(
    val listOfListItems: Elements,
    val ordered: Boolean = false
): ContentItem {
    override val viewType: Int = 11
}
