/*
 * Shows a fixed Danish notice wrapped in a link to the block's web URL when an EmbedBlock has an
 * httpUrl. The notice is parsed to spanned text and uses the base holder's movement method, so a
 * tap follows the same URI routing as article links. Any other block, or a missing URL, leaves the
 * view unchanged.
 */
package app.article.holders

import android.view.View
import app.article.blocks.ContentItem
import app.article.blocks.EmbedBlock
import dk.jp.android.databinding.UnsupportedContentBinding
import article.html.ArticleContentHtmlParser
import app.article.viewmodel.SelectableTextPrefs
import app.analytics.clearTextSelection
import java.lang.ref.WeakReference

class UnsupportedContentHolder(view: View) : ArticleContentHolder(view) {

    private val binding = UnsupportedContentBinding.bind(view)

    private val linkifier = ArticleContentHtmlParser()

    override fun bindContent(content: ContentItem) {
        (content as? EmbedBlock)?.httpUrl?.let { url ->
            val text =
                "<a href=$url>Nogle af elementerne i denne artikel kan ikke vises her. Du kan i stedet åbne artiklen i din browser.</a>"
            binding.tvUnsupportedContentPlaceholder.setTextIsSelectable(
                SelectableTextPrefs.selectable.get())
            // The trimmed plain notice is set before the parser's spanned version replaces it.
            binding.tvUnsupportedContentPlaceholder.text = text.trim()
            binding.tvUnsupportedContentPlaceholder.text =
                linkifier.toSpanned(text, WeakReference(binding.tvUnsupportedContentPlaceholder))
            binding.tvUnsupportedContentPlaceholder.movementMethod = createMovementMethod()
        }
    }

    /**
     * Clears any selection left from the previous bind.
     */
    override fun recycle() {
        binding.tvUnsupportedContentPlaceholder.clearTextSelection()
    }

    companion object {
        private val TAG = UnsupportedContentHolder::class.java.simpleName
    }
}
