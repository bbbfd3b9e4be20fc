package frontpage.blocks

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import android.graphics.Color
import app.analytics.parseHexColor
import app.analytics.toVisibility
import articleList.ArticleListBlockHeaderContent
import dk.jp.android.R.color as ResAnim
import dk.jp.android.databinding.BlockHeaderBinding

/**
 * A simple [RecyclerView.ViewHolder] that is bound to an [ArticleListBlockHeaderContent].
 *
 * It uses the [ArticleListBlockHeaderContent] metadata to color the background and the font; the title and the
 * divider are only visible if there is a title.
 *
 * @see BlockViewHolder
 * @see RecyclerView.ViewHolder
 * @see BlockHeaderBinding
 * @see ArticleListBlockHeaderContent
 */
class BlockHeaderViewHolder(view: View) : BlockViewHolder(view) {
    fun bind(blockHeader: ArticleListBlockHeaderContent) {
        val binding = BlockHeaderBinding.bind(itemView)
        val headerView = binding.headerView
        val headerColor = blockHeader.zoneMetadata?.headerColor
        val color: Int
        // A null zoneMetadata or headerColor falls back to the theme's colorPrimary.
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
        val title = blockHeader.title
        val headerFontColor = blockHeader.zoneMetadata?.headerFontColor
        val fontColor: Int
        // The font color falls back to colorPrimaryDark, so the title and divider stay in the
        // theme when no metadata color is given.
        fontColor = if (headerFontColor != null) {
            headerFontColor.parseHexColor() ?: Color.BLACK
        } else {
            ResourcesCompat.getColor(
                itemView.resources,
                ResAnim.colorPrimaryDark,
                itemView.context.theme
            )
        }
        // A null or blank title hides both the title and the divider. They share this one
        // visibility value, so they always show or hide together.
        val visible = !(title == null || title.isBlank())
        val visibility = visible.toVisibility()
        val titleView = binding.titleView
        titleView.visibility = visibility
        titleView.text = title
        titleView.setTextColor(fontColor)
        val dividerView = binding.dividerView
        dividerView.visibility = visibility
        // The divider is painted with the font color so it matches the title text.
        dividerView.setBackgroundColor(fontColor)
    }
}
