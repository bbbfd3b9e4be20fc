/*
 * Feeds an article's content blocks to a RecyclerView by turning each ContentItem's viewType into
 * a layout and a holder, then binding the item at that position. Attached holders are kept as weak
 * references, so reading-list state, podcast playback updates and factbox expansion can reach the
 * rows on screen. Items that are StorageViewItem get their views built into a ViewStorage in
 * updateContent; a holder fetches its view on attach and hands it back on detach. Setting
 * articleId starts a reading-list lookup off the main thread, and the result re-renders the
 * reading-list control holder on the main thread.
 */
package app.article.viewmodel

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.article.blocks.ContentItem
import app.article.holders.ArticleContentHolder
import app.article.holders.ArticleContentReadingListControlHolder
import app.article.holders.ArticleFactboxHolder
import app.article.holders.ArticleRatingHolder
import app.article.holders.ArticleShareGiftHolder
import app.article.holders.BylineHolder
import app.article.holders.ImageHolder
import app.article.holders.InlineImageHolder
import app.article.holders.ListHolder
import app.article.holders.PodcastEpisodeViewHolder
import app.article.holders.PodcastHeaderHolder
import app.article.holders.PublicationHolder
import app.article.holders.QuoteHolder
import app.article.holders.RelatedArticlesHolder
import app.article.holders.InlineVideoHolder
import app.article.holders.TextContentHolder
import app.article.holders.UnsupportedContentHolder
import app.article.holders.VideoHolder

import dk.jp.android.R.layout as LayoutIds

import dk.jp.android.app.JpApplication
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.common.JPLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.lang.ref.WeakReference

import kotlin.properties.Delegates

import dk.jp.android.features.recyclerViewViewStorage.StorageView
import dk.jp.android.features.recyclerViewViewStorage.StorageViewHost
import dk.jp.android.features.recyclerViewViewStorage.StorageViewHolder
import dk.jp.android.features.recyclerViewViewStorage.StorageViewItem
import dk.jp.android.features.recyclerViewViewStorage.ViewStorage

import app.readinglist.LoadResult
import app.readinglist.ReadingListRepositoryProvider


import app.analytics.adapterPositionOrNull
import app.analytics.getCoroutineScope

class ArticleContentAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Keyed by adapter position: store and fetch use the position of the item, and recycle takes
     * it back under the same position when a holder detaches.
     */
    private val viewStorage = ViewStorage()

    // Positions of factboxes that were expanded when their holder was detached
    private val expandedPositions = mutableListOf<Int>()
    /**
     * Replaced as a whole by updateContent and emptied by clearAll; every position used in this
     * class indexes into it.
     */
    private var contentItems: List<ContentItem> = listOf()
    private var topImageHolder = WeakReference<ArticleContentHolder>(null)
    /**
     * Weak references let holders that the RecyclerView drops be collected; entries are matched by
     * the referent's hashCode, and trackAttachedHolder adds a holder only once.
     */
    private val attachedHolders = mutableListOf<WeakReference<ArticleContentHolder>>()
    /**
     * Filled each time a related-articles holder is created and emptied only by clearAll.
     */
    val relatedArticlesHolders = mutableListOf<WeakReference<ArticleContentHolder>>()

    /**
     * Every assignment starts a reading-list lookup. clearAll sets null, which loadReadingListState
     * ignores.
     */
    var articleId: String? by Delegates.observable<String?>(null) { _, _, newValue ->
        val context = JpApplication.appContext
        // Uses the application context rather than a view's context, so the lookup does not depend
        // on any holder.
        loadReadingListState(context, newValue)
    }

    /**
     * Runs on every assignment, but updateReadingListState assigns only when the value changes;
     * only the first live reading-list control holder in attachedHolders is re-rendered.
     */
    private var isArticleInReadingList: Boolean by Delegates.observable(false) { _, _, newValue ->
        attachedHolders
            .firstNotNullOfOrNull { it.get() as? ArticleContentReadingListControlHolder }
            ?.render(isInReadingList = newValue) { updateReadingListState(it) }
    }

    fun startViewStorage() = viewStorage.load()

    fun stopViewStorage() = viewStorage.stop()

    /**
     * The factbox is expanded before bindContent and before trackAttachedHolder calls
     * hideButtonIfExpanded, so both see the restored state. Attach listeners are not notified on
     * bind, only on attach.
     */
    fun bindContentHolder(viewHolder: ArticleContentHolder, position: Int) {
        // The expanded state is restored before bindContent runs.
        if (viewHolder is ArticleFactboxHolder && position in expandedPositions) {
            viewHolder.setCollapsed(collapsed = false)
        }
        viewHolder.bindContent(contentItems[position])
        trackAttachedHolder(viewHolder)
    }

    /**
     * Both when blocks must list the same viewTypes; 10 appears in neither, so it throws like any
     * unknown type. Types 6 and 17 share the video layout but get VideoHolder and
     * InlineVideoHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleContentHolder {
        val inflater = LayoutInflater.from(parent.context)
        val idRes = when (viewType) {
            1 -> LayoutIds.article_content_header
            2 -> LayoutIds.article_content_text
            3 -> LayoutIds.article_content_fact
            4 -> LayoutIds.article_content_quote
            5 -> LayoutIds.article_content_review
            6 -> LayoutIds.article_content_video
            7 -> LayoutIds.article_content_related
            8 -> LayoutIds.jp_web_content_frame
            9 -> LayoutIds.article_content_inline_image
            11 -> LayoutIds.article_content_list
            12 -> LayoutIds.article_content_byline
            13 -> LayoutIds.article_content_top_image
            14 -> LayoutIds.article_content_podcast_list_item
            15 -> LayoutIds.article_content_podcast_list
            16 -> LayoutIds.article_content_unsupported_content_placeholder
            17 -> LayoutIds.article_content_video
            18 -> LayoutIds.article_content_reading_list_control
            19 -> LayoutIds.article_content_share_gift
            20 -> LayoutIds.jp_banner_ad_content_frame
            21 -> LayoutIds.article_content_banner_ad_margin
            else -> throw Exception("NO ARTICLE CONTENT WITH ID: $viewType")
        }
        val rootView = inflater.inflate(idRes, parent, false)
        val holder: ArticleContentHolder = when (viewType) {
            1 -> PublicationHolder(rootView)
            2 -> TextContentHolder(rootView)
            3 -> ArticleFactboxHolder(rootView)
            4 -> QuoteHolder(rootView)
            5 -> ArticleRatingHolder(rootView)
            6 -> VideoHolder(rootView)
            7 -> RelatedArticlesHolder(rootView).also {
                relatedArticlesHolders.add(WeakReference(it))
            }
            // Web content (8) and banner ads (20) host a stored view and are not put into the
            // recycled holder pool; type 13 is handled the same way below.
            8, 20 -> ContentFrameHolder(rootView).also {
                it.setIsRecyclable(false)
            }
            9 -> InlineImageHolder(rootView)
            11 -> ListHolder(rootView)
            12 -> BylineHolder(rootView)
            13 -> ImageHolder(rootView).also {
                it.setIsRecyclable(false)
                topImageHolder = WeakReference(it)
            }
            14 -> PodcastEpisodeViewHolder(rootView)
            15 -> PodcastHeaderHolder(rootView)
            16 -> UnsupportedContentHolder(rootView)
            17 -> InlineVideoHolder(rootView)
            18 -> ArticleContentReadingListControlHolder(rootView)
            19 -> ArticleShareGiftHolder(rootView)
            21 -> BannerAdContentHolder(rootView)
            else -> throw Exception("NO ARTICLE CONTENT WITH ID: $viewType")
        }
        // The holder receives articleId only when it is created; a later assignment to articleId
        // does not reach existing holders.
        holder.articleId = articleId
        return holder
    }

    fun attachContentHolder(viewHolder: ArticleContentHolder) {
        // With no adapter position nothing is resolved. Otherwise a StorageViewHolder gets the
        // stored view for its position, or a newly built one; a null result leaves its current
        // view in place.
        viewHolder.adapterPositionOrNull?.let { position ->
            if (viewHolder is StorageViewHolder) {
                viewHolder.itemView.context.resolveStorageView(position)?.let {
                    viewHolder.recyclerViewViewStorageView = it
                }
            }
        }
        super.onViewAttachedToWindow(viewHolder)
        // Passing true forwards the attach to holders that implement OnAttachStateChangeListener,
        // unless an earlier branch in trackAttachedHolder matched.
        trackAttachedHolder(viewHolder = viewHolder, notifyAttachListener = true)
        if (viewHolder is ArticleContentReadingListControlHolder) {
            // Renders the current state on each attach, because the isArticleInReadingList
            // observer reaches only holders that are already attached.
            viewHolder.render(isInReadingList = isArticleInReadingList, onUpdate = ::updateReadingListState)
        }
    }

    fun detachContentHolder(viewHolder: ArticleContentHolder) {
        super.onViewDetachedFromWindow(viewHolder)

        // A holder without an adapter position skips the per-type handling but is still removed
        // from attachedHolders.
        viewHolder.adapterPositionOrNull?.let { position ->

            when (viewHolder) {

                is ArticleFactboxHolder -> {
                    // Keyed by adapter position. A position stays listed until its factbox is
                    // detached while collapsed, or until clearAll.
                    if (position in expandedPositions) {
                        // Example: a factbox at position 3 is detached while expanded, so 3 is
                        // added; when it is rebound at 3, bindContentHolder expands it; if it is
                        // later detached while collapsed, 3 is removed.
                        if (viewHolder.isCollapsed()) {
                            expandedPositions.remove(position)
                        }
                    } else {
                        if (!viewHolder.isCollapsed()) {
                            expandedPositions.add(position)
                        }
                    }
                }

                is StorageViewHolder -> {
                    // The holder calls handleOnRemove on its view first, then the view goes back
                    // to viewStorage under the same position for the next attach.
                    viewHolder.detachStorageView(position) {
                        viewStorage.recycle(position, it)
                    }
                }

                is View.OnAttachStateChangeListener -> viewHolder.onViewDetachedFromWindow(viewHolder.itemView)

                else -> {
                    // Do nothing
                }
            }
        }

        removeAttachedHolder(viewHolder)
    }

    /**
     * Removes only the first entry whose referent has the same hashCode; a cleared reference
     * compares as 0.
     */
    fun removeAttachedHolder(viewHolder: ArticleContentHolder) {
        attachedHolders
            .find { it.get().hashCode() == viewHolder.hashCode() }
            ?.let { attachedHolders.remove(it) }
    }

    /**
     * If createView returns null, nothing is cached or stored and null is returned.
     */
    private fun Context.bindStorageView(position: Int, storageViewItem: StorageViewItem): StorageView? {
        return storageViewItem.createView(this)?.also {
            it.cacheContent(storageViewItem)
            viewStorage.store(position, it)
        }
    }

    /**
     * Returns null for items that are not StorageViewItem. A stored view is reused; otherwise one
     * is built, cached and stored.
     */
    private fun Context.resolveStorageView(position: Int): StorageView? {
        return (contentItems[position] as? StorageViewItem)?.let {
                viewStorage.fetch(position)
                    ?: bindStorageView(position, it)
            }
    }

    /**
     * Calls recycle on every holder still reachable; the list itself is left as is.
     */
    fun releaseAttachedHolders() {
        attachedHolders
            .mapNotNull { it.get() }
            .forEach { it.recycle() }
    }

    private fun loadReadingListState(context: Context, articleId: String?) {
        // A null id, as set by clearAll, starts no lookup.
        if (articleId == null) return

        // The repository is queried on the IO dispatcher, and the result is applied in a child
        // coroutine on Main, because it may re-render a holder.
        context.getCoroutineScope().launch(Dispatchers.IO) {
            val repository = ReadingListRepositoryProvider(context).repository
            val readingListStatus = repository.isInReadingList(articleId)
            launch(Dispatchers.Main) {
                updateReadingListState(readingListStatus)
            }
        }
    }

    fun updateContent(context: Context?, updatedArticleContentList: List<ContentItem>) {
        contentItems = updatedArticleContentList
        // A null context is logged and replaced with the application context; run discards the log
        // call's result.
        val applicationContext = context
            ?: JPLog.logDebug("ArticleContentAdapter", "updateContent is using the applicationContext!")
                .run { JpApplication.appContext }

        // Stored views are cleared and rebuilt for every StorageViewItem index before the full
        // rebind, so each attach finds its view already waiting.
        viewStorage.clear()
        updatedArticleContentList.forEachIndexed { index: Int, contentItem: ContentItem ->
            if (contentItem is StorageViewItem) {
                applicationContext.bindStorageView(index, contentItem)
            }
        }

        notifyDataSetChanged()
    }

    private fun updateReadingListState(result: LoadResult) {
        val previousState = isArticleInReadingList
        // Results outside the listed ones map to null and leave the state unchanged; an equal
        // value is not assigned again, so the control is not rendered twice.
        val newState = when (result) {
            LoadResult.ADDED, LoadResult.IS_IN_READING_LIST -> true
            LoadResult.REMOVED,
            LoadResult.CLEARED,
            LoadResult.IS_EMPTY,
            LoadResult.IS_NOT_IN_READING_LIST -> false
            else -> null
        }

        if (newState != null && newState != previousState) {
            isArticleInReadingList = newState
        }
    }

    override fun getItemCount(): Int = contentItems.size

    /**
     * Each item's viewType must be one of the keys in onCreateViewHolder, or holder creation
     * throws.
     */
    override fun getItemViewType(position: Int): Int = contentItems[position].viewType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindContentHolder(holder as ArticleContentHolder, position)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Stored views are released before the adapter leaves the RecyclerView.
        viewStorage.release()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        attachContentHolder(holder as ArticleContentHolder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        detachContentHolder(holder as ArticleContentHolder)
    }

    fun trackAttachedHolder(viewHolder: ArticleContentHolder, notifyAttachListener: Boolean = false) {
        // Only the first matching branch runs: a factbox or podcast holder that also implements
        // OnAttachStateChangeListener is not notified. A podcast holder is reset with
        // updateState(null).
        when (viewHolder) {
            is ArticleFactboxHolder -> viewHolder.hideButtonIfExpanded()
            is PodcastEpisodeViewHolder -> viewHolder.updateState(null)
            is View.OnAttachStateChangeListener -> {
                if (notifyAttachListener) {
                    viewHolder.onViewAttachedToWindow(viewHolder.itemView)
                }
            }
            else -> {
                // Do nothing
            }
        }

        // Holders already tracked under the same hashCode are not added again, so repeated binds
        // and attaches keep a single entry.
        if (attachedHolders.find { it.get().hashCode() == viewHolder.hashCode() } == null) {
            attachedHolders.add(WeakReference(viewHolder))
        }
    }

    fun refreshStorageViewItems() {
        // A full rebind happens only when at least one item is a StorageViewItem; otherwise
        // nothing changes.
        val hasStorageItems = contentItems.any { it is StorageViewItem }
        if (hasStorageItems) {
            notifyDataSetChanged()
        }
    }

    fun refreshAttachedHolders() {
        // Storage is reloaded first, then each attached storage holder is reset and its row
        // rebound, so its stored view is resolved again on the next attach.
        viewStorage.reload()
        for (holderRef in attachedHolders) {
            val holder = holderRef.get()
            if (holder is StorageViewHolder) {
                holder.resetView()

                if (holder is RecyclerView.ViewHolder) {
                    val position = holder.adapterPositionOrNull
                    if (position != null) {
                        notifyItemChanged(position)
                    }
                }
            }
        }
    }

    fun clearAll() {
        viewStorage.release()
        expandedPositions.clear()
        topImageHolder.clear()
        attachedHolders.clear()
        contentItems = listOf()
        relatedArticlesHolders.clear()
        // Assigned last; the observer sees null and starts no lookup. isArticleInReadingList keeps
        // its previous value.
        this.articleId = null
    }

    private fun updateEpisodePosition(viewHolder: PodcastEpisodeViewHolder, position: Long) {
        // The update is skipped when the holder has no activity or no episode.
        val articleActivity = viewHolder.getArticleListActivity() ?: return
        val episode = viewHolder.episode ?: return
        val mediaMetadata = articleActivity.mediaMetadata
        // The text changes only for the episode that is playing: media id "42" matches episodeId
        // 42 through toString.
        if (mediaMetadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == episode.episodeId.toString()) {
            viewHolder.setPositionText(PodcastEpisode.formatDuration(viewHolder.itemView.context, position))
        }
    }

    /**
     * Sends the playback position to every live podcast episode holder; only the one whose episode
     * matches the current media shows it.
     */
    fun updatePlaybackPosition(position: Long) {
        attachedHolders
            .mapNotNull { it.get() as? PodcastEpisodeViewHolder }
            .forEach { updateEpisodePosition(it, position) }
    }

    /**
     * Passes the playback state to every live podcast episode holder, whatever episode it shows.
     */
    fun updatePlaybackState(state: Int) {
        attachedHolders
            .mapNotNull { it.get() as? PodcastEpisodeViewHolder }
            .forEach { it.updateState(state) }
    }
}

/**
 * Article block hosting a stored view (web content, banner ads); its item view is a
 * [StorageViewHost]. The stored view already holds its content, so binding draws nothing.
 */
class ContentFrameHolder(view: View) : ArticleContentHolder(view), StorageViewHolder {
    /**
     * Null when the item view is not a StorageViewHost; the getter then returns null and the
     * setter does nothing.
     */
    private val host: StorageViewHost? get() = itemView as? StorageViewHost

    override var recyclerViewViewStorageView: StorageView?
        get() = host?.getStorageView()
        set(value) {
            // A null value is ignored, so assigning null does not remove the host's current view.
            value?.let { host?.setStorageView(it) }
        }

    override fun bindContent(content: ContentItem) {}

    /**
     * Does nothing when no view is hosted; otherwise handleOnRemove runs before the view is passed
     * to onDetached.
     */
    override fun detachStorageView(position: Int, onDetached: (StorageView) -> Unit) {
        recyclerViewViewStorageView?.let {
            it.handleOnRemove()
            onDetached(it)
        }
    }

    /**
     * Calls handleOnRemove but leaves the view set on the host.
     */
    override fun resetView() {
        recyclerViewViewStorageView?.handleOnRemove()
    }
}

/**
 * The space below the bottom banner ad (BannerAdMargin); it shows nothing of its own.
 */
class BannerAdContentHolder(view: View) : ArticleContentHolder(view) {
    override fun bindContent(content: ContentItem) {}
}
