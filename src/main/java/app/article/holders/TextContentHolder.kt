/*
 * Renders a TextBlock's HTML as linked, optionally selectable text. Text that is blank after
 * trimming clears the view; otherwise ArticleContentHtmlParser turns it into spanned text, and
 * link taps go through the base holder's URI routing. A long press is consumed when the current
 * selection is whitespace only. TAG is also used for logging by ArticleContentHolder.
 */
package app.article.holders

import android.view.View
import app.article.blocks.ContentItem
import app.article.blocks.TextBlock
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.databinding.TextContentBinding
import dk.jp.common.JPLog
import article.html.ArticleContentHtmlParser
import app.article.viewmodel.SelectableTextPrefs
import app.analytics.clearTextSelection
import app.analytics.nonBlankOrNull
import java.lang.ref.WeakReference

class TextContentHolder(view: View) : ArticleContentHolder(view) {

    private val binding = TextContentBinding.bind(view)

    private val linkifier = ArticleContentHtmlParser()

    companion object {
        val TAG: String = TextContentHolder::class.java.simpleName
    }

    private fun onLongClick(@Suppress("UNUSED_PARAMETER") v: View): Boolean =
        isSelectionBlank()

    /**
     * Returns true, consuming the long click, when the current selection of the
     * text view is whitespace only.
     */
    private fun isSelectionBlank(): Boolean {
        // Errors from reading the selected range are logged and treated as not consuming the long
        // press.
        return binding.tvText.let { tv ->
            try {
                tv.hasSelection() && tv.text.subSequence(
                    tv.selectionStart,
                    tv.selectionEnd
                ).isBlank()
            } catch (e: Exception) {
                JPLog.logException(Firebase.crashlytics, TAG, e)
                false
            }
        }
    }

    /**
     * The plain text is set first and then replaced by the parser's result; the parser gets only a
     * weak reference to the TextView.
     */
    override fun bindContent(content: ContentItem) {
        (content as TextBlock).textContent.trim().nonBlankOrNull()?.let {
            binding.tvText.setTextIsSelectable(SelectableTextPrefs.selectable.get())
            binding.tvText.text = it
            binding.tvText.text = linkifier.toSpanned(it, WeakReference(binding.tvText))
            binding.tvText.movementMethod = createMovementMethod()
            binding.tvText.setOnLongClickListener(::onLongClick)
        } ?: run { binding.tvText.text = null }
    }

    /**
     * Clears any selection left from the previous bind.
     */
    override fun recycle() {
        binding.tvText.clearTextSelection()
    }
}
