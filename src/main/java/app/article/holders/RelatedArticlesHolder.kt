/*
 * Lists related articles as clickable rows and greys out the titles of articles that the bookmark
 * store already contains. Other titles are tracked by URL through weak references, so markAsRead
 * can grey them later, and getTrackedUrls exposes the URLs still waiting. A row click opens the
 * article inside the app when its desktop link points to the configured host; otherwise it passes
 * the desktop link on.
 */
package app.article.holders

import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.analytics.nonBlankOrNull
import app.analytics.openArticle
import app.analytics.openLinkIfOnline
import app.article.blocks.ContentItem
import app.article.blocks.ItemsBlock
import app.readarticles.BookmarkStoreFactory
import dk.jp.android.databinding.ArticleContentRelatedBinding
import dk.jp.android.databinding.RelatedRowBinding
import dk.jp.android.R.layout as LayoutIds
import dk.jp.android.R.string as StringResources
import dk.jp.android.entities.capi.article.ArticleLight
import java.lang.ref.WeakReference

class RelatedArticlesHolder(view: View) : ArticleContentHolder(view) {

    override fun bindContent(content: ContentItem) {
        setLoading(false)

        val binding = ArticleContentRelatedBinding.bind(itemView)
        val items = (content as ItemsBlock).items ?: emptyList()

        // Rows are built only while the container is empty, so binding again onto a filled holder
        // leaves the existing rows and tracking untouched.
        if (binding.relatedContainer.childCount == 0) {
            items.forEach { item ->
                val context = itemView.context
                val rowView = LayoutInflater.from(context).inflate(LayoutIds.article_content_related_row, binding.relatedContainer, false)
                val rowBinding = RelatedRowBinding.bind(rowView)
                rowBinding.titleView.text = item.title
                rowBinding.lockedIcon.visibility = item.lockedArticleVisibilityOnLists()

                rowView.setOnClickListener { onRowClick(item, this, it) }

                binding.relatedContainer.addView(rowView)
                val url = item.url
                // A bookmarked URL is dimmed at once and dropped from tracking; with duplicate
                // URLs, the last unbookmarked row replaces the earlier entry.
                if (bookmarkStore.contains(url)) {
                    dimTitle(rowBinding.titleView)
                    titleViews.remove(url)?.get()
                } else {
                    titleViews[url] = WeakReference(rowBinding.titleView)
                }
            }
        }
    }

    private val bookmarkStore = BookmarkStoreFactory(itemView.context.applicationContext).create()
    /**
     * The weak references let row views be collected while their URLs stay in the map; markAsRead
     * then finds null and dims nothing.
     */
    private val titleViews = mutableMapOf<String, WeakReference<TextView>>()

    /**
     * Returns the map's live key view, so it shrinks as rows are marked read.
     */
    fun getTrackedUrls(): Set<String> = titleViews.keys

    private fun dimTitle(textView: TextView) {
        textView.setTextColor(Color.GRAY)
    }

    private fun openInApp(url: String) {
        itemView.context.openArticle(url)
    }

    fun markAsRead(url: String) {
        titleViews.remove(url)?.get()?.let { dimTitle(it) }
    }

    companion object {
        fun onRowClick(item: ArticleLight, holder: RelatedArticlesHolder, view: View) {
            openDesktopLink(item, holder, view)
        }

        private fun openDesktopLink(item: ArticleLight, holder: RelatedArticlesHolder, view: View) {
            // When nonBlankOrNull gives null, the click does nothing.
            item.desktopUrl.nonBlankOrNull()?.let { desktopLink ->
                try {
                    val desktopHost = view.context.getString(StringResources.desktoplink_host)
                    val host = Uri.parse(desktopLink)?.host

                    // The host match ignores case, so an upper-case host still opens item.url in
                    // the app; a link without a host goes to openLinkIfOnline.
                    if (host != null && host.equals(desktopHost, ignoreCase = true)) {
                        holder.openInApp(item.url)
                    } else {
                        view.context.openLinkIfOnline(desktopLink)
                    }
                } catch (e: Exception) {
                    // Invalid link: take no action
                }
            }
        }
    }
}
