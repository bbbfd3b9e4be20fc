package frontpage.blocks

import android.view.View
import app.analytics.toVisibility
import articleList.ArticleListBlockHeaderContent
import dk.jp.android.databinding.LinkHeaderBinding

/**
 * A simple [RecyclerView.ViewHolder] that is bound to an [ArticleListBlockHeaderContent].
 *
 * The class creates a LinkHeader that is visible if there is a title available in the [ArticleListBlockHeaderContent].
 * Additionally it is also configured to respond to [android.view.View.OnClickListener.onClick] events by
 * invoking the click handler of the [ArticleListBlockHeaderContent].
 *
 * @see BlockViewHolder
 * @see RecyclerView.ViewHolder
 * @see LinkHeaderBinding
 * @see ArticleListBlockHeaderContent
 */
class LinkHeaderViewHolder(view: View) : BlockViewHolder(view) {
    fun bind(blockHeader: ArticleListBlockHeaderContent) {
        val binding = LinkHeaderBinding.bind(itemView)
        // sequence is a string resource id, and that text takes precedence over blockHeader.title
        // when it resolves to non-null.
        val sequence = blockHeader.sequence
        val title = if (sequence != null) {
            itemView.context.getString(sequence) ?: blockHeader.title
        } else {
            blockHeader.title
        }
        val visible = !(title == null || title.isBlank())
        val titleView = binding.titleView
        titleView.visibility = visible.toVisibility()
        titleView.text = title
        // The click goes on linkView rather than the title, and is set only when a click handler
        // exists.
        blockHeader.clickHandler?.let { clickHandler ->
            val listener = View.OnClickListener { clickHandler.invoke() }
            binding.linkView.setOnClickListener(listener)
        }
    }
}
