package frontpage.blocks

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import android.graphics.Color
import app.analytics.parseHexColor
import app.analytics.toVisibility
import articleList.ArticleListBlockHeaderContent
import dk.jp.android.R.color as ResAnim
import dk.jp.android.databinding.VerticalPositionBinding

/**
 * A simple [RecyclerView.ViewHolder] that is bound to an [ArticleListBlockHeaderContent].
 *
 * The class creates a ActionHeader that has a background colour and font colour provided by the metadata in the [ArticleListBlockHeaderContent]
 * and the title of the [ArticleListBlockHeaderContent].
 *
 *
 * Additionally it is also configured to respond to [android.view.View.OnClickListener.onClick] events by
 * invoking the click handler of the [ArticleListBlockHeaderContent].
 *
 * @see BlockViewHolder
 * @see RecyclerView.ViewHolder
 * @see VerticalPositionBinding
 * @see ArticleListBlockHeaderContent
 */
class ActionHeaderViewHolder(view: View) : BlockViewHolder(view) {
    fun bind(blockHeader: ArticleListBlockHeaderContent) {
        val binding = VerticalPositionBinding.bind(itemView)
        val headerView = binding.headerView
        val headerColor = blockHeader.zoneMetadata?.headerColor
        val color: Int
        color = if (headerColor != null) {
            headerColor.parseHexColor() ?: Color.BLACK
        } else {
            ResourcesCompat.getColor(
                itemView.resources,
                ResAnim.colorPrimary,
                itemView.context.theme
            )
        }
        headerView.background = ColorDrawable(color)
        // When sequence is set, it is used as a string resource id and the resolved text takes
        // precedence over blockHeader.title. The title is used only if the lookup gives null.
        val sequence = blockHeader.sequence
        val title =
            if (sequence != null) itemView.context.getString(sequence) ?: blockHeader.title else blockHeader.title
        // Only the title is hidden here; this header has no divider, and the colored background
        // stays visible even without a title.
        val visible = !(title == null || title.isBlank())
        val titleView = binding.titleView
        titleView.visibility = visible.toVisibility()
        titleView.text = title
        val headerFontColor = blockHeader.zoneMetadata?.headerFontColor
        val fontColor: Int
        // A null zoneMetadata or headerFontColor falls back to the theme's colorPrimaryDark.
        fontColor = if (headerFontColor != null) {
            headerFontColor.parseHexColor() ?: Color.BLACK
        } else {
            ResourcesCompat.getColor(
                itemView.resources,
                ResAnim.colorPrimaryDark,
                itemView.context.theme
            )
        }
        titleView.setTextColor(fontColor)
        // The click is set on the whole headerView, not just the title; without a click handler
        // the listener is removed.
        blockHeader.clickHandler?.let { clickHandler ->
            val listener = View.OnClickListener { clickHandler.invoke() }
            binding.headerView.setOnClickListener(listener)
        } ?: binding.headerView.setOnClickListener(null)
    }
}
