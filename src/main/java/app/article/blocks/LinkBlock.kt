package app.article.blocks

/**
 * Only url is required; title and caption may be null.
 */
class LinkBlock(
    val url: String,
    val title: String?,
    val caption: String?
): ContentItem {
    override val viewType: Int = 17
}
