/*
 * A content block that places the reading-list button among an article's blocks.
 */
package app.article.blocks

/**
 * The reading-list control of an article (add to / remove from the reading list); it carries the
 * id of the article it is shown in. viewType 18 is used by no other block.
 */
class ArticleReadingListControlBlock(val articleId: String?) : ContentItem {
    override val viewType: Int = 18
}
