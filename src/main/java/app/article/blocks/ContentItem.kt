/*
 * The common type of every article block shown in the content list.
 */
package app.article.blocks

/**
 * One block of an article's content list; viewType picks the holder that renders it.
 */
interface ContentItem {
    val viewType: Int
}
