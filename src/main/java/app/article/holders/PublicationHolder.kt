package app.article.holders

import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.analytics.buildPublicationInfo
import app.analytics.clearTextSelection
import app.analytics.toVisibility
import app.analytics.trimSpanned
import app.article.blocks.ArticleTitleBlock
import app.article.blocks.ContentItem
import app.article.viewmodel.SelectableTextPrefs
import dk.jp.android.databinding.PublicationBinding

/**
 * Expects an ArticleTitleBlock. Any other ContentItem makes the cast in bindContent throw
 * ClassCastException.
 */
class PublicationHolder(
    view: View
) : ArticleContentHolder(view) {

    private val binding: PublicationBinding = PublicationBinding.bind(itemView)

    override fun bindContent(content: ContentItem) {
        val titleBlock = content as ArticleTitleBlock

        // This local name hides the binding property, so the lines below reach the property
        // through this.binding.
        val binding: TextView = binding.publicationInformation
        binding.text = binding.buildPublicationInfo(titleBlock.publishedTime, titleBlock.updateInfo, titleBlock.locked)
        val text = binding.text
        // Shown only when the built text is non-null and contains a non-whitespace character.
        binding.visibility = (text?.isBlank() == false).toVisibility()

        this.binding.tvTeaser.text = (titleBlock.teaser?.let {
            // Try to parse
            val text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)

            val trimmeTeaser = text.trimSpanned()
            // A teaser that is empty once trimmed counts as absent, so it is hidden rather than
            // shown as an empty line.
            if (trimmeTeaser.isNullOrEmpty()) {
                null
            } else {
                trimmeTeaser
            }
        })?.also {
            this@PublicationHolder.binding.tvTeaser.visibility = View.VISIBLE
        } ?: run {
            // The teaser text is set to an empty string as well as hidden.
            this@PublicationHolder.binding.tvTeaser.visibility = View.GONE
            ""
        }
        this.binding.tvTitle.text = titleBlock.title
        this.binding.publicationInformation.setTextIsSelectable(SelectableTextPrefs.selectable.get())
        this.binding.tvTeaser.setTextIsSelectable(SelectableTextPrefs.selectable.get())
        this.binding.tvTitle.setTextIsSelectable(SelectableTextPrefs.selectable.get())
    }

    /**
     * Clears any selection so it does not carry over when the view is reused for another block.
     */
    override fun recycle() {
        val publicationInformation = binding.publicationInformation
        publicationInformation.clearTextSelection()
        val teaser = binding.tvTeaser
        teaser.clearTextSelection()
        val title = binding.tvTitle
        title.clearTextSelection()
    }
}
