/*
 * Binds a quote block: the quote text is turned into styled spans by the HTML parser, and its
 * source is shown below it.
 */
package app.article.holders

import android.view.View
import app.analytics.clearTextSelection
import app.article.blocks.ContentItem
import app.article.blocks.QuoteBlock
import app.article.viewmodel.SelectableTextPrefs
import dk.jp.android.databinding.TextItemBinding
import article.html.ArticleContentHtmlParser
import java.lang.ref.WeakReference

class QuoteHolder(
    itemView: View
) : ArticleContentHolder(itemView) {

    private val binding = TextItemBinding.bind(itemView)

    /**
     * One parser per holder, reused for every quote it binds.
     */
    private val linkifier = ArticleContentHtmlParser()

    override fun bindContent(block: ContentItem) {
        // Casts without a check, so any other block type throws ClassCastException.
        block as QuoteBlock
        with(binding) {
            // A null text clears any text left over from an earlier bind.
            tvText.text = block.text?.let { linkifier.toSpanned(
                text = it,
                textViewReference = WeakReference(tvText),
            ) }
            // A new movement method from the base holder is set on every bind.
            tvText.movementMethod = createMovementMethod()
            // The preference is read on every bind, so rebound items pick up a changed setting.
            tvText.setTextIsSelectable(SelectableTextPrefs.selectable.get())

            // A null source empties the line; the line's visibility is never changed here.
            tvSource.text = block.source
            tvSource.setTextIsSelectable(SelectableTextPrefs.selectable.get())
        }
    }

    override fun recycle() {
        with(binding) {
            // Clears selections so they do not carry over into a reused view.
            tvText.clearTextSelection()
            tvSource.clearTextSelection()
        }
    }
}
