/*
 * Shows an article's byline as a vertical list of plain TextViews, one for each row object given
 * to setItems. The adapter keeps a single untyped list, and onBindViewHolder picks each line's
 * text by the row's class, so the kinds of row can be mixed in any order.
 */
package adapter

import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.entities.capi.article.publishData.Author

/** The brand line of an article's byline. */
class TitleItem(val title: String)

/** An alternative byline; it may hold links. */
class UrlItem(val byline: String)

/** All authors on one line. */
class AuthorListItem(val authors: List<Author>)

/** One author on a line of its own. */
class AuthorItem(val author: Author)

/**
 * The rows of an article's byline (brand, alternative byline or authors), one text line each.
 */
class ContentAdapter : RecyclerView.Adapter<ContentAdapter.LineHolder>() {
    private val items = mutableListOf<Any>()

    /**
     * The row view is the TextView itself, created in code with no layout file.
     */
    class LineHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun setItems(newItems: List<Any>) {
        items.clear()
        items.addAll(newItems)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineHolder =
        LineHolder(TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        })

    override fun onBindViewHolder(holder: LineHolder, position: Int) {
        val textView = holder.textView
        // Holders are reused across row kinds, so the link handling set for a UrlItem is cleared
        // first and is set again only for another UrlItem.
        textView.movementMethod = null
        // For AuthorListItem, null and blank names are skipped and the rest are joined with a
        // comma and a space, so names A, blank and B give "A, B". A row of any other class sets
        // null, which empties the line.
        textView.text = when (val item = items[position]) {
            is TitleItem -> item.title
            is UrlItem -> HtmlCompat.fromHtml(item.byline, HtmlCompat.FROM_HTML_MODE_COMPACT)
                .also { textView.movementMethod = LinkMovementMethod.getInstance() }
            is AuthorListItem -> item.authors.mapNotNull { it.fullName?.takeIf(String::isNotBlank) }
                .joinToString(", ")
            is AuthorItem -> item.author.fullName
            else -> null
        }
    }
}
