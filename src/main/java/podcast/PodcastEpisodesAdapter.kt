/*
 * RecyclerView adapter that shows podcast episode blocks and pushes the player's state and
 * position into rows on screen. Assigning podcastListContent diffs the old list against the new
 * one through dispatchDiff. Holders are tracked as weak references. registerHolder runs on attach
 * and first gives the holder the current playback state, and unregisterHolder runs on detach. This
 * way updatePlaybackState and updatePlaybackPosition reach attached rows only.
 */
package podcast

import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.R
import app.article.blocks.PodcastEpisodeBlock
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import app.article.holders.PodcastEpisodeViewHolder
import java.lang.ref.WeakReference
import kotlin.properties.Delegates
import app.analytics.AdapterDiffing

class PodcastEpisodesAdapter : RecyclerView.Adapter<PodcastEpisodeViewHolder>(), AdapterDiffing {

    /**
     * The lambda passed to dispatchDiff compares blocks with equals. Each assignment diffs against
     * the list it replaces.
     */
    var podcastListContent: List<PodcastEpisodeBlock> by Delegates.observable(listOf()) { _, old, new ->
        this@PodcastEpisodesAdapter.dispatchDiff(old, new) { oldItem, newItem ->
            oldItem == newItem
        }
    }

    override fun getItemCount(): Int = podcastListContent.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastEpisodeViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.article_content_podcast_list_item, parent, false)
        return PodcastEpisodeViewHolder(view)
    }

    fun bindHolder(holder: PodcastEpisodeViewHolder, position: Int) {
        holder.bindContent(podcastListContent[position])
    }

    override fun onViewAttachedToWindow(holder: PodcastEpisodeViewHolder) {
        registerHolder(holder)
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: PodcastEpisodeViewHolder) {
        unregisterHolder(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun onBindViewHolder(holder: PodcastEpisodeViewHolder, position: Int) {
        this.bindHolder(holder, position)
    }

    /**
     * Also register holders within this adapter, so that we easily can
     * update the holder when audioplayer changes state or position.
     */
    private val holders = mutableListOf<WeakReference<PodcastEpisodeViewHolder>>()

    fun registerHolder(holder: PodcastEpisodeViewHolder) {
        // A row coming back into view gets the activity's current state at once instead of waiting
        // for the next change. A null activity or state skips this.
        val state = holder.getArticleListActivity()?.playbackState?.state
        if (state != null) {
            holder.updateState(state)
        }
        val weakRef = WeakReference(holder)
        // The identity check keeps one entry per holder if attach repeats without a detach in
        // between.
        if (holders.none { it.get() === holder }) {
            holders.add(weakRef)
        }
    }

    fun unregisterHolder(holder: PodcastEpisodeViewHolder) {
        // References whose holder was collected match no holder and stay in the list. The loops
        // below skip them through get().
        holders.removeAll { it.get() === holder }
    }

    fun refreshEpisodeHolder(holder: PodcastEpisodeViewHolder, position: Long) {
        val activity = holder.getArticleListActivity() ?: return
        val episode = holder.episode ?: return
        // Only the row playing the player's current media shows the position. For example,
        // episodeId 42 matches media id "42".
        if (activity.mediaMetadata?.getString(METADATA_KEY_MEDIA_ID) == episode.episodeId.toString()) {
            holder.setPositionText(
                PodcastEpisode.formatDuration(
                    holder.itemView.context,
                    position
                )
            )
        }
    }

    fun updatePlaybackPosition(position: Long) {
        holders.forEach {
            it.get()?.let { holder ->
                refreshEpisodeHolder(holder, position)
            }
        }
    }

    /**
     * Every tracked row gets the same state, whichever episode it shows.
     */
    fun updatePlaybackState(state: Int) {
        holders.forEach {
            it.get()?.let { holder ->
                holder.updateState(state)
            }
        }
    }
}
