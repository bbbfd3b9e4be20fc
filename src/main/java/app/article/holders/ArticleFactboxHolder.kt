/*
 * Shows a factbox article block whose body, a nested list of content items, is clipped to two text
 * lines under a gradient until the user taps the button. The collapsed flag drives every view
 * change: bindContent applies it to the gradient and body height unless the block is flagged
 * expanded, expand clears it and shows the full body, and setCollapsed only stores it for the next
 * bind. recycle passes release on to the nested adapter.
 */
package app.article.holders

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.clearTextSelection
import app.article.blocks.ContentItem
import app.article.blocks.FactBoxBlock
import app.article.viewmodel.ArticleContentAdapter
import app.article.viewmodel.SelectableTextPrefs
import com.google.android.material.button.MaterialButton
import dk.jp.android.databinding.ArticleFactboxBinding
import kotlin.math.ceil
import kotlin.math.roundToInt
import dk.jp.android.R.drawable as DrawableIds
import dk.jp.android.R.dimen as ResDimen
import dk.jp.android.R.string as StringResources

class ArticleFactboxHolder(view: View) : ArticleContentHolder(view) {
    private val binding = ArticleFactboxBinding.bind(itemView)
    private var collapsed = true

    val button: MaterialButton get() = binding.btnFactbox
    val resources: Resources = itemView.context.resources
    /**
     * Twice the article line height, rounded up to whole pixels; for example a 24.3px line gives
     * 48.6, ceil gives 49.0, so 49px.
     */
    private val collapsedHeight =
        (ceil(resources.getDimension(ResDimen.lineheight_article_text) * 2f)).roundToInt()
    private val gradientForeground: Drawable? = AppCompatResources.getDrawable(itemView.context, DrawableIds.gradient)
    val collapsibleContent: RecyclerView get() = binding.rvFactboxCollapsibleContent
    val gradientForegroundFrame: FrameLayout get() = binding.foregroundGradient

    override fun bindContent(content: ContentItem) {
        val factbox = content as? FactBoxBlock
        // A block flagged expanded forces full height. Otherwise the holder keeps its previous
        // state, and non-factbox content leaves the state untouched.
        factbox?.let { collapsed = if (it.expanded) false else collapsed }
        gradientForegroundFrame.foreground = if (collapsed) gradientForeground else null
        setContentHeight(if (collapsed) collapsedHeight else ViewGroup.LayoutParams.WRAP_CONTENT)
        // Marks the holder non-recyclable, so the parent RecyclerView does not reuse it for other
        // positions while this flag is set.
        setIsRecyclable(false)

        with (binding) {
            if (factbox != null) {
                // A new layout manager and adapter are created on every factbox bind. The adapter
                // must be set before the updateContent call below, or that call's cast finds no
                // ArticleContentAdapter and the update is skipped.
                rvFactboxCollapsibleContent.layoutManager = LinearLayoutManager(itemView.context)
                rvFactboxCollapsibleContent.adapter = ArticleContentAdapter()
                with(tvFactboxType) {
                    setTextIsSelectable(SelectableTextPrefs.selectable.get())
                    // The type label is shown only for a non-null, non-blank type and is removed
                    // from layout otherwise.
                    factbox.type?.takeUnless { it.isBlank() }?.let {
                        text = it
                        visibility = View.VISIBLE
                    } ?: run {
                        visibility = View.GONE
                    }
                }
                with (tvFactboxTitle) {
                    setTextIsSelectable(SelectableTextPrefs.selectable.get())
                    // A null or blank header falls back to the factbox_header_fallback string.
                    text = factbox.header?.takeUnless { text -> text.isBlank() } ?:
                        itemView.context.getString(StringResources.factbox_header_fallback)
                }
                (rvFactboxCollapsibleContent.adapter as? ArticleContentAdapter)?.updateContent(itemView.context, factbox.factBody)
            }
            // bindContent never changes the button's visibility; expand or hideButtonIfExpanded
            // does that.
            btnFactbox.setOnClickListener { onExpandClick(it) }
        }
    }

    fun onExpandClick(v: View) {
        // The click only acts while the body is clipped. After expand() the button is gone and
        // the body stays at full height.
        if (collapsed) {
            expand()
        }
    }

    fun expand() {
        button.visibility = View.GONE
        setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        gradientForegroundFrame.foreground = null

        collapsed = false
    }

    fun isCollapsed(): Boolean {
        return collapsed
    }

    /**
     * Only stores the flag; the views change at the next bindContent or expand.
     */
    fun setCollapsed(collapsed: Boolean) {
        this.collapsed = collapsed
    }

    fun hideButtonIfExpanded() {
        if (!collapsed) {
            button.visibility = View.GONE
        }
    }

    fun setContentHeight(height: Int) {
        // If layoutParams is null, no height is set. Handing the params back through
        // setLayoutParams requests a new layout, which writing the height field alone does not.
        collapsibleContent.layoutParams
            .also { layoutParams ->
                layoutParams?.height = height
            }.let {
                collapsibleContent.setLayoutParams(it)
            }
    }

    /**
     * Clears the title's text selection and forwards release to the nested adapter when it is an
     * ArticleContentAdapter.
     */
    override fun recycle() {
        with (binding) {
            tvFactboxTitle.clearTextSelection()
            (rvFactboxCollapsibleContent.adapter as? ArticleContentAdapter)?.releaseAttachedHolders()
        }
    }
}
