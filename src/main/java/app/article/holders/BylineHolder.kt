/*
 * Renders an ArticleAuthorsBlock as a byline built from a nested list with a fresh ContentAdapter
 * each bind. Exactly one source fills that list, in priority order: brand as a TitleItem, else
 * byline as a UrlItem, else the authors, provided at least one has a non-blank full name. Authors
 * become one AuthorListItem when cross-publishing is off, or one AuthorItem per author when it is
 * on. If no source applies, the divider, spacer, container and list are all hidden. recycle
 * empties the adapter.
 */
package app.article.holders

import adapter.AuthorItem
import adapter.AuthorListItem
import adapter.ContentAdapter
import adapter.TitleItem
import adapter.UrlItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.AuthConstants
import app.article.blocks.ArticleAuthorsBlock
import app.article.blocks.ContentItem
import dk.jp.android.databinding.BylineBinding
import image.glide.loadPartnerLogo

class BylineHolder(view: View) : ArticleContentHolder(view) {

    private val binding = BylineBinding.bind(view)

    override fun bindContent(content: ContentItem) {
        val block = content as ArticleAuthorsBlock
        // Controls both how authors are listed and whether the partner logo is loaded.
        val hasImage = !AuthConstants.crossPublishEnabled

        with(binding) {
            // The byline's views are made visible again because an earlier bind of this
            // recycled holder may have hidden them.
            bylineDivider.visibility = View.VISIBLE
            bylineSpacer.visibility = View.VISIBLE
            bylineContainer.visibility = View.VISIBLE
            authorsList.layoutManager = LinearLayoutManager(itemView.context)
            authorsList.adapter = ContentAdapter()
            val items = mutableListOf<Any>()
            authorsList.visibility = View.VISIBLE
            // items.add returns true on this list and also returns the authors list, so added is
            // non-null exactly when one source was used. Example: brand and byline null, authors
            // all with blank names, so takeIf yields null, added is null and the byline is hidden.
            val added = block.brand
                ?.let { items.add(TitleItem(it)) }
                ?: block.byline
                    ?.let { items.add(UrlItem(it)) }
                ?: block.authors
                    ?.takeIf { !it.all { author -> author.fullName.isNullOrBlank() } }
                    ?.also {
                        if (hasImage) {
                            items.add(AuthorListItem(it))
                        } else {
                            it.forEach { author -> items.add(AuthorItem(author)) }
                        }
                    }

            added?.let {
                if (hasImage) {
                    // Loaded for any chosen source, not only for authors.
                    imgCrossPublishedByline.loadPartnerLogo(block.imageUrl)
                }
                (binding.authorsList.adapter as? ContentAdapter)?.apply {
                    setItems(items)
                    notifyDataSetChanged()
                }
            } ?: run {
                // Nothing to show: hide the whole byline
                bylineDivider.visibility = View.GONE
                authorsList.visibility = View.GONE
                bylineSpacer.visibility = View.GONE
                bylineContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Clears the adapter items left from the previous block.
     */
    override fun recycle() {
        (binding.authorsList.adapter as? ContentAdapter)?.clearItems()
    }
}
