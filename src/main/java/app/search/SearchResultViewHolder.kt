/*
 * Fills one search result row from a SearchDocsItem: section name, optional timestamp and teaser,
 * headline, lock marker, and a click that opens the article. Optional fields hide their views when
 * null, and the headline is activated when the read-article store holds the article id.
 */
package app.search

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.analytics.openArticle
import app.readarticles.BookmarkStoreFactory
import dk.jp.android.databinding.SearchResultListItemBinding
import dk.jp.android.R.integer as IntegerResources

import dk.jp.android.entities.capi.searchResults.SearchDocsItem

class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each holder builds its own read-article store from the application context rather than the
     * activity's.
     */
    val readArticles = BookmarkStoreFactory(itemView.context.applicationContext).create()

    fun bind(searchItem: SearchDocsItem) {
        SearchResultListItemBinding.bind(itemView).apply {
            sectionName.text = searchItem.homeSectionName
            // Without a timestamp, the divider's visibility comes from an integer resource, so the
            // layout configuration decides it; with a timestamp the divider is always visible.
            divider.visibility = if (searchItem.relativeDate == null) {
                itemView.resources.getInteger(IntegerResources.searchResult_delimiter_visibility_without_timestamp)
            } else View.VISIBLE
            relativeTimestamp.apply {
                text = searchItem.relativeDate
                visibility = if (searchItem.relativeDate == null) View.GONE else View.VISIBLE
            }
            headline.text = searchItem.title
            teaser.apply {
                text = searchItem.teaser
                visibility = if (searchItem.teaser == null) View.GONE else View.VISIBLE
            }
            teaser.text = searchItem.teaser
            // The listener reads articleId on each click and does nothing when it is null, so rows
            // without an id ignore taps.
            itemView.setOnClickListener {
                val articleId = searchItem.articleId
                if (articleId != null) {
                    itemView.context.openArticle(articleId)
                }
            }
            // When articleId is null, the headline keeps whatever activated state an earlier bind
            // left on this reused view.
            searchItem.articleId?.let {
                headline.isActivated = readArticles.isBookmarked(it)
            }
            locked.apply {
                visibility = searchItem.lockedArticleVisibilityOnLists()
            }
        }
    }
}
