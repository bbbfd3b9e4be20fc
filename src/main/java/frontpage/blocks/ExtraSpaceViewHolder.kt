package frontpage.blocks

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import android.graphics.Color
import app.analytics.parseHexColor
import articleList.FrontpageMetadataContent as ArticleListBlockHeaderExtraSpace
import dk.jp.android.R.color as ResAnim
import dk.jp.android.databinding.ExtraSpaceBinding

/**
 * A simple [RecyclerView.ViewHolder] to create an extra empty space in the list
 *
 * It gets bound to an [ArticleListBlockHeaderExtraSpace] and allows the space to be colored according to the metadata
 * of the [ArticleListBlockHeaderExtraSpace].
 *
 * @see BlockViewHolder
 * @see RecyclerView.ViewHolder
 * @see ExtraSpaceBinding
 * @see ArticleListBlockHeaderExtraSpace
 */
class ExtraSpaceViewHolder(view: View) : BlockViewHolder(view) {
    /**
     * Uses the metadata's frontpageBackgroundColor; if the metadata or the color is null, it falls
     * back to colorPrimary from the current theme.
     */
    fun bind(blockHeaderExtraSpace: ArticleListBlockHeaderExtraSpace) {
        val binding = ExtraSpaceBinding.bind(itemView)
        val spaceView = binding.spaceView
        val extraSpaceColor = blockHeaderExtraSpace.metadata?.frontpageBackgroundColor
        val color: Int
        color = if (extraSpaceColor != null) {
            extraSpaceColor.parseHexColor() ?: Color.BLACK
        } else {
            ResourcesCompat.getColor(itemView.resources, ResAnim.colorPrimary, itemView.context.theme)
        }

        // A new ColorDrawable is set on every bind, so a recycled holder does not keep the
        // previous block's color.
        spaceView.background = ColorDrawable(color)
    }

}
