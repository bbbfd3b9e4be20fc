/*
 * Renders a list block as one inflated row per item inside a single container. Each row shows
 * either a numeric marker or a bullet drawable, followed by the item's HTML converted to styled
 * text. bindContent clears the container before adding rows, and recycle walks those same rows to
 * clear any text selection. Whether text is selectable comes from a shared preference that is read
 * on every bind.
 */
package app.article.holders

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import dk.jp.android.R
import app.analytics.clearTextSelection
import app.article.blocks.ContentItem
import app.article.blocks.ListBlock
import app.article.viewmodel.SelectableTextPrefs
import article.html.ArticleContentHtmlParser
import dk.jp.android.databinding.ListBinding
import dk.jp.android.databinding.ListItemBinding
import java.lang.ref.WeakReference

class ListHolder(view: View) : ArticleContentHolder(view) {

    private val binding = ListBinding.bind(itemView)
    private val formatter = ArticleContentHtmlParser()

    override fun bindContent(content: ContentItem) {
        val listContainer = binding.listContentLayout
        // A reused holder still holds the rows from its previous bind, so they are removed first
        // to keep them from piling up.
        listContainer.removeAllViews()
        val listContent = content as ListBlock
        listContent.listOfListItems.forEach {
            val currentItemView = View.inflate(itemView.context, R.layout.article_content_list_element, null)
            listContainer.addView(currentItemView)

            val itemBinding = ListItemBinding.bind(currentItemView)

            if (listContent.ordered) {
                // Labels are one-based, so the item at index 2 shows "3.".
                val orderLabel = listContent.listOfListItems.indexOf(it) + 1
                itemBinding.marker.text = "$orderLabel."
            } else {
                itemBinding.marker.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bullet, 0, 0, 0)
            }

            itemBinding.listItem.apply {
                setTextIsSelectable(SelectableTextPrefs.selectable.get())
                // The parser gets the target view only through a weak reference.
                text = formatter.toSpanned(it.html(), WeakReference(itemBinding.listItem))
                movementMethod = createMovementMethod()
            }
        }
    }

    override fun recycle() {
        val listLayout: ViewGroup = binding.listContentLayout
        for (view in listLayout.children) {
            // Binding throws on a child that lacks the list item views; the catch lets the loop go
            // on clearing the remaining rows.
            try {
                ListItemBinding.bind(view).listItem.clearTextSelection()
            } catch (e: Exception) {
                // Do nothing
            }
        }
    }
}
