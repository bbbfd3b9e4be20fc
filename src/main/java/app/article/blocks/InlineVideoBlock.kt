/*
 * A video block of an article, listed with view type 17.
 */
package app.article.blocks

/**
 * Only url is required; imageUrl and caption may be null.
 */
class InlineVideoBlock(
    val url: String,
    val imageUrl: String?,
    val caption: String?
): ContentItem {
    override val viewType: Int = 17
}
