/*
 * Serializable page of reading-list entries with current and nullable next offsets, plus an
 * article-id helper.
 */
package dk.jp.android.entities.bff.readingList

import kotlinx.serialization.Serializable

@Serializable
data class ReadingListWithOffset(
    val offsetCurrent: Int,
    val offsetNext: Int?,
    val readingListItems: List<ReadingListItem>,
)

/**
 * Null ids are dropped, and duplicate ids collapse in the resulting set.
 */
fun ReadingListWithOffset.getArticleIds() =
    this.readingListItems.mapNotNull { it.frapiArticle.id}.toSet()
