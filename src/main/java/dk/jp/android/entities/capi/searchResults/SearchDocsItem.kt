/*
 * Decodes one search hit from JSON and derives what a result row shows: a relative publishing time
 * and the lock icon's visibility.
 */
package dk.jp.android.entities.capi.searchResults

import app.AuthConstants
import app.analytics.formatRelativeDate
import app.analytics.toVisibility
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * One search hit: the article's id, section, title, teaser and publishing time. The list's
 * footer rows are items with only a title (VIEW_LOADING_MORE, VIEW_NO_MORE, NO_CONNECTION).
 */
@Serializable
data class SearchDocsItem(
    val articleId: String? = null,
    val homeSectionName: String? = null,
    val title: String? = null,
    val teaser: String? = null,
    val publishedTime: String? = null,
    val url: String? = null,
    val locked: Boolean? = null,
) {
    /** The publishing time (as Article's, yyyy-MM-dd'T'HH:mm:ss.SSSZ) in relative words. */
    val relativeDate: String?
        get() = publishedTime?.let {
            // A new formatter is built on every read, so nothing is shared between calls;
            // runCatching turns a parse failure into null, so a malformed time leaves relativeDate
            // null instead of throwing.
            runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(it) }.getOrNull()
        }?.formatRelativeDate()

    /** As Article.lockedArticleVisibilityOnLists: shown only for locked articles when enabled. */
    fun lockedArticleVisibilityOnLists(): Int =
        (locked == true && AuthConstants.show_article_locked_state_in_article_lists).toVisibility()
}
