/*
 * Holds one text string as a content item of view type 2.
 */
package app.article.blocks

class TextBlock(
    val textContent: String
): ContentItem {
    override val viewType: Int = 2
}
