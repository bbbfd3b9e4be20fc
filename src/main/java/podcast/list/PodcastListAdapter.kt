/*
 * Adapts a list of ContentItem into RecyclerView rows, each inflated from the podcast list layout
 * and bound through PodcastHeaderHolder.bindContent; setItems replaces the list that getItemCount
 * and onBindViewHolder read.
 */
package podcast.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.article.blocks.ContentItem
import app.article.holders.PodcastHeaderHolder
import dk.jp.android.R.layout as LayoutIds

class PodcastListAdapter : RecyclerView.Adapter<PodcastHeaderHolder>() {

    /**
     * Empty until setItems, so the list shows zero rows.
     */
    private var items = emptyList<ContentItem>()

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: PodcastHeaderHolder, position: Int) {
        holder.bindContent(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastHeaderHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(LayoutIds.article_content_podcast_list, parent, false)

        return PodcastHeaderHolder(view)
    }

    fun setItems(items: List<ContentItem>) {
        this.items = items
    }
}
