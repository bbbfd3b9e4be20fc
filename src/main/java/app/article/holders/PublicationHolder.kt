/*
 * Fills an article header with a title, a teaser and a publication info line built from a title
 * block. The info view and the teaser view are hidden whenever their content would be blank.
 * Teaser HTML is parsed and trimmed before it is shown. Each bind re-reads the shared preference
 * to set whether all three views are selectable, and recycle clears any selection on them.
 */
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

class PublicationHolder(
    view: View
) : ArticleContentHolder(view) {

    private val binding: PublicationBinding = PublicationBinding.bind(itemView)

    override fun bindContent(content: ContentItem) {
        val titleBlock = content as ArticleTitleBlock

        val publicationInformation: TextView = binding.publicationInformation
        publicationInformation.text = publicationInformation.buildPublicationInfo(titleBlock.publishedTime, titleBlock.updateInfo, titleBlock.locked)
        // Null text gives null == false, which is false, so the view hides; blank text gives true
        // == false, which is also false, so it hides too.
        publicationInformation.visibility = (publicationInformation.text?.isBlank() == false).toVisibility()

        // A null teaser, or one whose parsed and trimmed text is empty, becomes null. That sets
        // the view to GONE with text "". Otherwise the view becomes VISIBLE with the trimmed text.
        // For example, "<p> </p>" parses to whitespace, trims to empty, and is hidden.
        binding.tvTeaser.text = (titleBlock.teaser?.let {
            // Try to parse
            val text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)

            val trimmedTeaser = text.trimSpanned()
            if (trimmedTeaser.isNullOrEmpty()) {
                null
            } else {
                trimmedTeaser
            }
        })?.also {
            binding.tvTeaser.visibility = View.VISIBLE
        } ?: run {
            binding.tvTeaser.visibility = View.GONE
            ""
        }
        binding.tvTitle.text = titleBlock.title
        // Selectability is read again on each bind, so a change to the preference takes effect the
        // next time the holder is bound.
        binding.publicationInformation.setTextIsSelectable(SelectableTextPrefs.selectable.get())
        binding.tvTeaser.setTextIsSelectable(SelectableTextPrefs.selectable.get())
        binding.tvTitle.setTextIsSelectable(SelectableTextPrefs.selectable.get())
    }

    /**
     * Clears the selection on the same three views that bindContent made selectable.
     */
    override fun recycle() {
        binding.publicationInformation.clearTextSelection()
        binding.tvTeaser.clearTextSelection()
        binding.tvTitle.clearTextSelection()
    }
}
