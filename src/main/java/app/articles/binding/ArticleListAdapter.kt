/*
 * Drives a RecyclerView article list from a map of content entries keyed by position, each entry
 * holding content and a layout type. bind swaps in a new map, pre-builds reusable storage views
 * for content that can create its own view, and resets ad tracking. onCreateViewHolder turns a
 * layout type ordinal back into a layout and a holder, and bindContent casts the content to what
 * that holder expects. Attach and detach callbacks move storage views in and out of ViewStorage,
 * bind FRAPI images on attach and send each job ad's tracking event once per bind. The
 * sticky-header methods find the nearest block header at or above a row, resolve its layout,
 * colours and title, and publish whether it is visible through headerState.
 */
package app.articles.binding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.analytics.parseHexColor
import app.analytics.adapterPositionOrNull
import app.analytics.getArticleListActivity
import app.articles.ArticleListViewHolder
import app.articles.binding.ArticleListContentLayoutType.*
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.databinding.VerticalPositionBinding
import dk.jp.android.R
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.android.entities.jobAds.JobAd
import articleList.ArticleListContentEntity
import articleList.ArticleListBlockHeaderContent as BlockHeader
import articleList.FrontpageMetadataContent as BlockHeaderExtraSpace
import dk.jp.android.features.recyclerViewViewStorage.RecyclerViewViewStorageContentInterface
import dk.jp.android.features.recyclerViewViewStorage.StorageContentHolder
import dk.jp.android.features.recyclerViewViewStorage.StorageView
import dk.jp.android.features.recyclerViewViewStorage.StorageViewHolder
import dk.jp.android.features.recyclerViewViewStorage.ViewStorage
import dk.jp.common.JPLog
import frontpage.articlelist.FRAPIArticleHolder
import frontpage.blocks.ActionHeaderViewHolder
import frontpage.blocks.BlockHeaderViewHolder
import frontpage.blocks.BlockViewHolder
import frontpage.blocks.ExtraSpaceViewHolder
import frontpage.blocks.JobAdViewHolder
import frontpage.blocks.LinkHeaderViewHolder
import kotlinx.coroutines.flow.MutableStateFlow
import stickyheader.StickyHeaderInterface
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class ArticleListAdapter : ArticleListAdapterBase(), StickyHeaderInterface {
    /**
     * Keyed by adapter position: getItemCount is its size and every lookup is by position.
     * bindContent asserts non-null on the entry for the position it binds.
     */
    private var contentMap: Map<Int, ArticleListContentEntity> = emptyMap()
    /**
     * Ids of job ads already sent to tracking. bind and clear empty it, so the same ad is tracked
     * again after the content changes.
     */
    private val trackedAdIds = mutableListOf<Int>()
    /**
     * Holds views built by storage-capable content, indexed by position, so attach and detach can
     * reuse them instead of rebuilding.
     */
    private val viewStorage = ViewStorage()
    private val firstLoad = AtomicBoolean(true)

    override fun isEnabled() = contentMap.isEmpty()

    override fun bind(context: Context?, updatedArticleListContentMap: Map<Int, ArticleListContentEntity>) {
        // Uses map equality: an equal map leaves storage, tracking and the list untouched, with no
        // notify.
        if (updatedArticleListContentMap != contentMap) {
            contentMap = updatedArticleListContentMap

            // A null context falls back to the application context, and that fallback is logged.
            val context = context
                ?: JpApplication.appContext
                    .also { JPLog.logDebug("ArticleListAdapterImpl", "updateContent is using the applicationContext!") }

            // Old views are dropped first because the same positions may now hold different
            // content.
            viewStorage.clear()
            // Building the views here means they exist before their rows attach.
            // getOrCreateStorageView creates any that are still missing later.
            contentMap.forEach { (position, metadata) ->
                metadata.content.let {
                    if (it is RecyclerViewViewStorageContentInterface) {
                        createStorageView(context, position, it)
                    }
                }
            }

            trackedAdIds.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * createView may return null, in which case nothing is stored and null is returned. Otherwise
     * the view caches the item and is stored under the position, replacing any earlier entry
     * there.
     */
    fun createStorageView(context: Context, position: Int, item: RecyclerViewViewStorageContentInterface): StorageView? {
        return item.createView(context)
            ?.also {
                it.cacheContent(item)
                viewStorage.store(position, it)
            }
    }

    fun getOrCreateStorageView(context: Context, position: Int): StorageView? {
        // Returns null without touching storage when the position is missing or its content is not
        // storage-capable.
        val item = contentMap[position]?.content as? RecyclerViewViewStorageContentInterface
        var view: StorageView? = null
        if (item != null) { // Try to fetch from ViewStorage
            view = viewStorage.fetch(position)

            // Not found in storage, try to create new instance
            if (view == null) {
                // createStorageView also stores the view, so a later fetch for the same position
                // finds it.
                view = createStorageView(context, position, item)
            }
        }

        return view
    }

    override fun load() {
        viewStorage.load()
    }

    override fun release() {
        notifyDataSetChanged()
        viewStorage.release()
    }

    override fun clear() {
        viewStorage.clear()
        contentMap = emptyMap()
        trackedAdIds.clear()
        // Re-arms consumeFirstLoad, so the first call after clearing returns true again.
        firstLoad.set(true)
    }

    private fun bindContent(holder: BlockViewHolder, position: Int) {
        val crashlytics = Firebase.crashlytics
        try {
            // The holder's type decides which cast is tried on the content.
            val (content, layoutType) = contentMap[position]!!

            when (holder) {
                is ArticleListViewHolder -> holder.bind(content as Article, layoutType)
                is FRAPIArticleHolder -> holder.bind(content as FRAPIArticle, layoutType)
                is ExtraSpaceViewHolder -> holder.bind(content as BlockHeaderExtraSpace)
                is ActionHeaderViewHolder -> holder.bind(content as BlockHeader)
                is BlockHeaderViewHolder -> holder.bind(content as BlockHeader)
                is LinkHeaderViewHolder -> holder.bind(content as BlockHeader)
                is JobAdViewHolder -> holder.bind(content as JobAd)
                is StorageContentHolder -> holder.bind(content as RecyclerViewViewStorageContentInterface)
                else -> {
                    val message = "Unknown ArticleListContentHolder encountered: ${holder::class}"
                    JPLog.logInfoMessage(TAG, message)
                    crashlytics.log(message)
                }
            }
        } catch (e: ClassCastException) {
            // Reached when a holder is paired with content of another class. The mismatch is
            // logged and recorded to Crashlytics as a non-fatal instead of crashing the list.
            val message = "Wrong content for ArticleListContentHolder(${holder::class.java.simpleName}): ${e.message}"
            JPLog.logInfoMessage(TAG, message)
            crashlytics.recordException(Exception(message, e))
        }
    }

    /**
     * Walks from rowPosition down to 0 and returns the nearest header position. For example, with
     * headers at 0 and 5, row 7 gives 5 and row 3 gives 0. With no header at or above the row, or
     * a negative row, the result is -1.
     */
    override fun findContentPosition(rowPosition: Int) =
            (rowPosition downTo 0).map { isHeader(it) to it }.find { it.first }?.second ?: -1

    override fun getHeaderLayout(rowPosition: Int): Int {
        // Reads content in the map's iteration order starting at max(rowPosition, 0) and takes the
        // first BlockHeader at or after it. subList throws if rowPosition exceeds the item count.
        // If no header is found, or its type is neither of the two below, the plain block header
        // layout is used.
        return when ((contentMap.values.map { it.content }
                .subList(Integer.max(rowPosition, 0), contentMap.size)
                .firstOrNull { it is BlockHeader } as? BlockHeader)
                ?.articleListContentLayoutType) {
            BLOCK_HEADER_FRAPI_ZONE -> R.layout.article_list_block_header_frapi_zone
            LATEST_NEWS_BLOCK_HEADER -> R.layout.article_list_block_header_latest_news
            else -> R.layout.article_list_block_header
        }
    }

    /**
     * Only BlockHeader content counts; BlockHeaderExtraSpace and article content are not headers.
     */
    override fun isHeader(position: Int) = contentMap[position]?.content is BlockHeader

    /**
     * True after updateStickyHeader shows a header and false after it collapses one. Collectors
     * get it through getDataSource.
     */
    private val headerState = MutableStateFlow(false)
    override fun getDataSource() = headerState

    override fun getHeaderColor(contentPosition: Int): Int? {
        // Colour comes from the zone metadata of the nearest header at or above contentPosition,
        // as a hex string parsed by parseHexColor. A missing header, metadata or colour falls back
        // to colorPrimary, resolved with the application theme.
        val color = getBlockHeaderAt(contentPosition)?.zoneMetadata?.headerColor
        return if (color != null) {
            color.parseHexColor()
        } else {
            with(JpApplication.appContext) {
                ResourcesCompat.getColor(resources, R.color.colorPrimary, theme)
            }
        }
    }

    override fun getHeaderTextColor(contentPosition: Int): Int? {
        // Same lookup as getHeaderColor, but for the font colour, falling back to whiteNoAlpha.
        val color = getBlockHeaderAt(contentPosition)?.zoneMetadata?.headerFontColor
        return if (color != null) {
            color.parseHexColor()
        } else {
            with(JpApplication.appContext) {
                ResourcesCompat.getColor(resources, R.color.whiteNoAlpha, theme)
            }
        }
    }

    override fun isHeaderVisible(): Boolean? = headerState.value

    override fun updateStickyHeader(headerReference: WeakReference<View>, contentPosition: Int): Int {
        /* No block header at or above this position */
        if (contentPosition == -1) {
            // Collapsing the height to zero hides the header. If the referenced view has been
            // collected this is skipped, but the state is still cleared.
            headerReference.get()?.layoutParams?.height = 0
            headerState.value = false
            return if (headerState.value) 2 else 0
        }

        headerReference.get()?.let { header ->
            val view = VerticalPositionBinding.bind(header).titleView
            // Null when the position holds no BlockHeader, which clears the title text.
            val title = (contentMap[contentPosition]?.content as? BlockHeader)?.title
            view.text = title
        }

        // Set even when the referenced view has been collected.
        headerState.value = true
        return if (headerState.value) 0 else 1
    }

    /**
     * compareAndSet makes only one call after construction or clear return true, even across
     * threads.
     */
    override fun consumeFirstLoad() = firstLoad.compareAndSet(true, false)

    /**
     * Resolves the nearest header at or above contentPosition and clamps -1 to 0. For example,
     * with no header in rows 0..3, position 3 gives -1, clamped to 0. Row 0 is not a BlockHeader,
     * so the result is null. An empty map also gives null.
     */
    fun getBlockHeaderAt(contentPosition: Int) =
            contentMap[findContentPosition(contentPosition)
                    .coerceIn(0, if (contentMap.isNotEmpty()) contentMap.size - 1 else 0)]?.content as? BlockHeader

    override fun getItemCount(): Int = contentMap.size

    /**
     * The view type is the layout type's ordinal, and onCreateViewHolder maps it back with
     * entries[viewType], so both rely on the same enum order. A missing position falls back to the
     * standard article type.
     */
    override fun getItemViewType(position: Int): Int =
            contentMap[position]?.layoutType?.ordinal ?: STANDARD_ARTICLE.ordinal

    override fun onBindViewHolder(holder: BlockViewHolder, position: Int) {
        bindContent(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockViewHolder {
        val layoutType = ArticleListContentLayoutType.entries[viewType]

        // Both whens cover every layout type, so a new type must get a layout here and a holder
        // below. The two latest-news article types share one layout.
        val layout = when (layoutType) {
            BLOCK_HEADER_FRAPI_ZONE -> R.layout.article_list_block_header_frapi_zone
            LATEST_NEWS_BLOCK_HEADER -> R.layout.article_list_block_header_latest_news
            BANNER_AD -> R.layout.jp_banner_ad_content_frame
            BLOCK_HEADER -> R.layout.article_list_block_header
            BLOCK_HEADER_EXTRA_SPACE -> R.layout.article_list_block_header_extra_space
            BLOCK_HEADER_SECTION -> R.layout.article_list_block_header_section
            DAILY_LIVE_CONTENT_ARTICLE -> R.layout.article_list_row_new_frapi_daily_live_content
            JOB_AD -> R.layout.article_list_job_ad
            LATEST_NEWS_ARTICLE -> R.layout.article_list_row_new_frapi_latest_news
            LATEST_NEWS_FRAPI_ARTICLE -> R.layout.article_list_row_new_frapi_latest_news
            MOST_READ_FRAPI_ARTICLE -> R.layout.article_list_row_new_frapi_most_read
            STANDARD_ARTICLE -> R.layout.article_list_row_standard
            STANDARD_FRAPI_ARTICLE -> R.layout.article_list_row_new_frapi_standard
            TOP_ARTICLE -> R.layout.article_list_row_top
            TOP_FRAPI_ARTICLE -> R.layout.article_list_row_new_frapi_top
        }

        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Each holder must match the cast in bindContent; for example, FRAPI types need
        // FRAPIArticleHolder because bindContent casts their content to FRAPIArticle.
        // BLOCK_HEADER_SECTION reuses ActionHeaderViewHolder with its own layout.
        return when (layoutType) {
            BLOCK_HEADER_FRAPI_ZONE -> BlockHeaderViewHolder(view)
            LATEST_NEWS_BLOCK_HEADER -> LinkHeaderViewHolder(view)
            BANNER_AD -> StorageContentHolder(view)
            BLOCK_HEADER -> ActionHeaderViewHolder(view)
            BLOCK_HEADER_EXTRA_SPACE -> ExtraSpaceViewHolder(view)
            DAILY_LIVE_CONTENT_ARTICLE -> FRAPIArticleHolder(view)
            JOB_AD -> JobAdViewHolder(view)
            LATEST_NEWS_ARTICLE -> ArticleListViewHolder(view)
            LATEST_NEWS_FRAPI_ARTICLE -> FRAPIArticleHolder(view)
            MOST_READ_FRAPI_ARTICLE -> FRAPIArticleHolder(view)
            STANDARD_ARTICLE -> ArticleListViewHolder(view)
            STANDARD_FRAPI_ARTICLE -> FRAPIArticleHolder(view)
            TOP_ARTICLE -> ArticleListViewHolder(view)
            TOP_FRAPI_ARTICLE -> FRAPIArticleHolder(view)
            BLOCK_HEADER_SECTION -> ActionHeaderViewHolder(view)
        }
    }

    override fun onViewAttachedToWindow(holder: BlockViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.adapterPositionOrNull
                ?.also { position ->
                    if (holder is StorageViewHolder) {
                        val context = holder.itemView.context
                        // Fetches or creates the storage view and hands it to the holder. If none
                        // can be made, the holder's view is left unchanged.
                        getOrCreateStorageView(context, position)?.also { view ->
                            holder.recyclerViewViewStorageView = view
                        }
                    }

                    try {
                        if (holder is FRAPIArticleHolder) {
                            // FRAPI images are bound on attach, separately from bindContent. Any
                            // failure here, including a wrong cast, is swallowed.
                            contentMap[position]?.run {
                                val (content, layoutType) = this
                                holder.bindImage(content as FRAPIArticle, layoutType)
                            }
                        }
                    } catch (e: Exception) {
                        // Failures while binding the image are ignored
                    }
                }

        // Forwarded to every listener holder, whether or not a position was found.
        if (holder is View.OnAttachStateChangeListener) {
            holder.onViewAttachedToWindow(holder.itemView)
        }

        // Sending ad tracking
        if (holder is JobAdViewHolder) {
            // Each ad is tracked at most once per bind. Its id is snowplowEventData as an Int, and
            // ids already in trackedAdIds are skipped.
            holder.adapterPositionOrNull?.also { position ->
                contentMap[position]?.content?.run { this as? JobAd }
                    ?.snowplowEventData?.toInt()
                    ?.takeIf { !trackedAdIds.contains(it) }?.apply {
                        holder.itemView.context.getArticleListActivity()?.jpTracking?.track(setOf(this))
                        // The id is recorded even when no article list activity was found and
                        // nothing was tracked.
                        trackedAdIds.add(this)
                    }
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: BlockViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.adapterPositionOrNull
                ?.also { position ->
                    if (holder is StorageViewHolder) {
                        // The holder gives up its storage view through the callback, which files
                        // it back under the same position for the next attach.
                        holder.detachStorageView(position) { view ->
                            viewStorage.recycle(position, view)
                        }
                    } else if (holder is View.OnAttachStateChangeListener) {
                        holder.onViewDetachedFromWindow(holder.itemView)
                    }
                }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Every stored view is dropped before the adapter detaches.
        viewStorage.clear()
        super.onDetachedFromRecyclerView(recyclerView)
    }
}
