/*
 * Builds the content of an article list from a template fetched through the repository and
 * publishes the outcome on resultFlow: loading first, then an error or a success. loadArticleList
 * runs loadTemplate on the default dispatcher, and loadTemplate picks one of two builders. One
 * builds a latest-news list with a date header for each relative date. The other builds a block
 * list of section headers, articles and banner ads, followed by job ads. Every builder writes into
 * one ConcurrentHashMap keyed by position, always inserting at a key equal to the current size, so
 * the keys run from 0 to size-1 in display order. Each helper suspends until its write is
 * finished, which keeps the writes in order, and reportContentMap turns the finished map into the
 * emitted result.
 */
package app.functional

import dk.jp.android.R
import articleList.ArticleListBlockHeaderContent
import articleList.ArticleListContentEntity
import articleList.ArticleListContentMap
import articleList.FrontpageMetadataContent
import app.articles.binding.ArticleListContentLayoutType
import app.articles.binding.ArticleListContentLayoutType.BANNER_AD
import app.articles.binding.ArticleListContentLayoutType.BLOCK_HEADER
import app.articles.binding.ArticleListContentLayoutType.BLOCK_HEADER_EXTRA_SPACE
import app.articles.binding.ArticleListContentLayoutType.BLOCK_HEADER_SECTION
import app.articles.binding.ArticleListContentLayoutType.JOB_AD
import app.articles.binding.ArticleListContentLayoutType.LATEST_NEWS_ARTICLE
import app.articles.binding.ArticleListContentLayoutType.LATEST_NEWS_BLOCK_HEADER
import app.articles.binding.ArticleListContentLayoutType.STANDARD_ARTICLE
import app.articles.binding.ArticleListContentLayoutType.TOP_ARTICLE
import app.articles.binding.isArticleContent
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.template.ArticleListTemplate
import dk.jp.android.entities.capi.template.Banner
import dk.jp.android.entities.capi.template.BlockItem
import dk.jp.android.entities.capi.template.BlockType
import dk.jp.android.entities.capi.template.toBannerAdSize
import dk.jp.android.entities.frapi.frontpage.FrontpageMetadata
import dk.jp.android.entities.frapi.frontpage.ZoneMetadata
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.android.features.articleList.ArticleListContent
import dk.jp.android.features.articleList.ArticleListViewModel
import dk.jp.android.features.bannerAds.BannerAd
import dk.jp.android.features.bannerAds.BannerAds
import dk.jp.common.JPLog
import dk.jp.android.entities.capi.template.validItems
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.sync.ArticleRepository
import app.sync.FetchMode
import app.articles2.Resource
import app.analytics.ColumnCountResolver
import app.analytics.extractArticleOrAnyId
import app.analytics.extractContentArticleId
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds no list state of its own: each load creates a map in loadTemplate and passes it through
 * every helper, and results leave only through resultFlow.
 */
class CapiArticleListDataGetter(
    private val dataRepository: ArticleRepository
) : ArticleListDataGetter() {

    /**
     * Read from the app resources on every access, so getLayoutType looks it up once per kept
     * block element; it lists the layout names that make a block's first element a top article.
     */
    private val topArticleArray: Array<String>
        get() = JpApplication.appContext.resources.getStringArray(R.array.topArticleArray)

    /**
     * Returns the Boolean from the last resultFlow.tryEmit in loadTemplate, not whether the list
     * loaded successfully. The work runs as a child coroutine of this scope on
     * Dispatchers.Default.
     */
    override suspend fun loadArticleList(templateId: String): Boolean = coroutineScope {
        suspendCancellableCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                continuation.resume(loadTemplate(templateId))
            }
            // Only logs: a cancellation with a cause reports that cause to Crashlytics under this
            // class's tag, and a cancellation with no cause is not logged.
            continuation.invokeOnCancellation { throwable ->
                if (throwable != null) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        "CAPIArticleListDataGetter",
                        throwable.fillInStackTrace()
                    )
                }
            }
        }
    }

    private suspend fun loadTemplate(templateId: String): Boolean {
        val articleListContentMap =
            ConcurrentHashMap<Int, ArticleListContentEntity>()

        // The tryEmit result of this loading emit is ignored; only the final emit decides the
        // return value.
        resultFlow.tryEmit(Resource.loading(null))

        // The converted id is used for fetching and for choosing the builder, while the raw
        // templateId is passed to the builders and appears in reportContentMap's error message.
        val id = ArticleListViewModel.toTemplateId(templateId)

        // A thrown exception and a null template both end the load with an error resource naming
        // the converted id; no builder runs and the map stays empty.
        val template = try {
            dataRepository.getTemplate(id)
        } catch (e: Exception) {
            val exception = Exception("failed to get Template: $id", e).fillInStackTrace()
            return resultFlow.tryEmit(Resource.error(exception))
        }

        if (template == null) {
            val exception = Exception("failed to get Template: $id, returned null").fillInStackTrace()
            return resultFlow.tryEmit(Resource.error(exception))
        }

        // Job ads are fetched only for the block branch, before addTemplateBlocks starts, and they
        // are appended after all template blocks.
        return when (ArticleListViewModel.isLatestNewsTemplate(id)) {
            true -> addTemplateArticles(template, articleListContentMap, templateId)
            false -> addTemplateBlocks(template, articleListContentMap, templateId, dataRepository.getJobAds())
        }
    }


    /**
     * Builds the latest-news list from validItems over template.latestnews. If latestnews is
     * missing, an error is emitted and nothing is added. Articles are read with FetchMode.OFFLINE
     * only, so an item whose article is not already stored is skipped silently.
     */
    private suspend fun addTemplateArticles(
        template: ArticleListTemplate,
        articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
        templateId: String,
    ): Boolean = coroutineScope {
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                val items = template.latestnews?.let { validItems(it) } ?: run {
                    val exception = IllegalArgumentException("latestnews is null or empty").fillInStackTrace()
                    continuation.resume(resultFlow.tryEmit(Resource.error(exception)))
                    return@launch
                }

                // Clearing first makes positions start at 0, which keeps the size-based keys used
                // by every helper contiguous.
                articleListContentMap.clear()

                // Holds the relative date of the previously added article. Example: dates A, A, B
                // give header A, article, article, spacer, header B, article; no spacer comes
                // before header A because the map is still empty.
                var lastDate: String? = null

                items.forEach { listItem ->

                    val url = listItem.url ?: return@forEach
                    // An item whose url has no content article id, or whose article is missing
                    // offline, is dropped without changing lastDate.
                    val id = url.extractContentArticleId() ?: return@forEach
                    val article = dataRepository.getArticle(id, FetchMode.OFFLINE) ?: return@forEach

                    val articleDate = article.getRelativeDate()

                    if (articleDate != lastDate) {
                        // Date headers use this fixed header metadata, and its headerColor,
                        // together with the template's color and section id, builds the spacer's
                        // metadata.
                        val headerMetadata = ZoneMetadata(null, "ffffff", null, "000000", null)
                        val frontpageMetadata = FrontpageMetadata(
                            template.metadata?.color,
                            template.metadata?.sectionId,
                            headerMetadata.headerColor
                        )
                        addSpacerAfterArticle(articleListContentMap, frontpageMetadata)

                        addContent(
                            articleListContentMap,
                            ArticleListBlockHeaderContent(
                                null,
                                articleDate.toString(),
                                null,
                                null,
                                headerMetadata,
                                LATEST_NEWS_BLOCK_HEADER
                            ),
                            LATEST_NEWS_BLOCK_HEADER
                        )
                    }
                    addContent(articleListContentMap, article, LATEST_NEWS_ARTICLE)
                    lastDate = articleDate
                }
                // Resumes with reportContentMap's emit result; if every item was skipped, the list
                // ends as an error resource there.
                continuation.resume(reportContentMap(articleListContentMap, templateId, template))
            }
        }
    }

    /**
     * Emits an error when the map is empty or holds entries but none whose layout type counts as
     * article content. Otherwise it emits success with the section id and a column count resolved
     * from the template's metadata color. It returns the Boolean from tryEmit.
     */
    private fun reportContentMap(
        contentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
        templateId: String,
        template: ArticleListTemplate
    ): Boolean {
        val articleListContentMapIsEmpty = contentMap.isEmpty()
        val noArticlesInArticleListContentMap =
            contentMap.filterValues { it.layoutType.isArticleContent() }.isEmpty()

        val returnEntity = if (articleListContentMapIsEmpty || noArticlesInArticleListContentMap) {
            val message = "templateId = $templateId,\n" +
                    "articleListContentMapIsEmpty = $articleListContentMapIsEmpty,\n" +
                    "noArticlesInArticleListContentMap = $noArticlesInArticleListContentMap"
            Resource.error(IllegalArgumentException(message).fillInStackTrace())
        } else {
            // toMap copies the entries into a new read-only map, so a later clear of the
            // concurrent map does not change the emitted content.
            Resource.success(
                ArticleListContentMap(
                    contentMap.toMap(),
                    template.metadata?.sectionId,
                    ColumnCountResolver.resolve(template.metadata?.color),
                    null
                )
            )
        }
        return resultFlow.tryEmit(returnEntity)
    }

    // Adds extra spacing before a new date header when the previous entry is an article.
    private suspend fun addSpacerAfterArticle(
        contentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
        frontPageMetadata: FrontpageMetadata
    ): Unit = coroutineScope {
        // The key size-1 holds the last entry written because the keys are contiguous from 0. On
        // an empty map, which is the case at the first date header, nothing is added.
        suspendCoroutine<Unit> { continuation ->
            launch(Dispatchers.Default) {
                if (contentMap.isNotEmpty()) {
                    val lastContent = contentMap[contentMap.size - 1]?.articleListContent
                    if (lastContent is Article) {
                        addContent(
                            contentMap,
                            FrontpageMetadataContent(frontPageMetadata),
                            BLOCK_HEADER_EXTRA_SPACE
                        )
                    }
                }
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Appends at a key equal to the current size; for example, a map with keys 0 to 4 receives key
     * 5. This relies on no other write happening between reading size and storing, which the
     * awaiting callers ensure.
     */
    private suspend fun addContent(
        articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
        contentItem: ArticleListContent,
        layoutType: ArticleListContentLayoutType
    ): Boolean = coroutineScope {
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                articleListContentMap[articleListContentMap.size] =
                    ArticleListContentEntity(
                        contentItem,
                        layoutType
                    )
                continuation.resume(true)
            }
        }
    }

    /**
     * Builds a sectioned list from template.blocks in their order, skipping null blocks. If the
     * block list is null, only job ads, if there are any, are added.
     */
    private suspend fun addTemplateBlocks(
        template: ArticleListTemplate,
        articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
        templateId: String,
        jobAds: Set<JobAd>
    ): Boolean = coroutineScope {
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {

                articleListContentMap.clear()

                template.blocks?.filterNotNull()?.forEach { blockItem ->
                    when (blockItem.blockType) {
                        // An article-list block gets a section header only when its header text is
                        // not blank, and its articles follow it.
                        BlockType.ARTICLE_LIST -> {
                            val headerText = blockItem.headerText
                            if (!headerText.isNullOrBlank()) {
                                addHeaderBlock(articleListContentMap, blockItem)
                            }
                            addBlockArticles(articleListContentMap, blockItem)
                        }
                        BlockType.BANNER -> {
                            // Only the first banner of a banner block is used, and a banner with
                            // no ad size adds nothing.
                            blockItem.banners?.firstOrNull()?.let { putBannerAd(articleListContentMap, it) }
                        }
                        // Tracking-info, recommendation-list and job-ad-list blocks add no entries
                        // and are only logged; job ads come from the repository set that is
                        // handled after the loop.
                        BlockType.TRACKING_INFO -> {
                            val message =
                                "TrackingInfo blockType encountered, this blockType is not yet supported and will be ignored\n" +
                                        "type name: ${blockItem.type}\n" +
                                        "headerText: ${blockItem.headerText}\n" +
                                        "layout: ${blockItem.layout}"
                            JPLog.logInfoMessage("CAPIArticleListDataGetter", message)

                        }
                        BlockType.RECOMMENDATION_LIST -> {
                            val message = "found RECOMMENDATION_LIST but feature is currently disabled\n" +
                                    "type name: ${blockItem.type}\n" +
                                    "headerText: ${blockItem.headerText}\n" +
                                    "layout: ${blockItem.layout}"
                            JPLog.logInfoMessage("CAPIArticleListDataGetter", message)
                        }
                        BlockType.JOB_AD_LIST -> {
                            val message =
                                "found JOB_AD_LIST with but we handle this manually.\n" +
                                        "type name: ${blockItem.type}\n" +
                                        "headerText: ${blockItem.headerText}\n" +
                                        "layout: ${blockItem.layout}"
                            JPLog.logInfoMessage("CAPIArticleListDataGetter", message)
                        }
                        else -> {
                            // Any other block type adds nothing; it is logged and also written to
                            // the Crashlytics log.
                            val message =
                                "Unsupported blockType encountered.\n" +
                                        "type name: ${blockItem.type}" +
                                        " - mapping to ${blockItem.blockType.name}\n" +
                                        "headerText: ${blockItem.headerText}\n" +
                                        "layout: ${blockItem.layout}"
                            JPLog.logInfoMessage("CAPIArticleListDataGetter", message)

                            Firebase.crashlytics.log(message)
                        }
                    }
                }

                // Job ads.
                if (jobAds.isNotEmpty()) {
                    // The job-ads header is added only when at least one job ad exists, and every
                    // ad then follows as a JOB_AD entry in the set's iteration order.
                    addContent(
                        articleListContentMap,
                        ArticleListBlockHeaderContent(
                            R.string.job_ads_header,
                            null
                        ),
                        BLOCK_HEADER
                    )
                    jobAds.toList().forEach { jobAd ->
                        addContent(articleListContentMap, jobAd, JOB_AD)
                    }
                }
                // The result comes from reportContentMap, so a template whose blocks produced no
                // article entries ends as an error even when job ads or banners were added.
                continuation.resume(reportContentMap(articleListContentMap, templateId, template))
            }
        }
    }

    /**
     * Ids here come from extractArticleOrAnyId(true), whereas latest news uses the content article
     * id. An element without a url, an id or an offline article is skipped.
     */
    private suspend fun addBlockArticles(
        articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
        blockItem: BlockItem
    ): Unit = coroutineScope {
        suspendCoroutine<Unit> { continuation ->
            launch(Dispatchers.Default) {
                blockItem.elements?.forEachIndexed { index, element ->
                    val url = element.url ?: return@forEachIndexed
                    val id = url.extractArticleOrAnyId(true) ?: return@forEachIndexed
                    val article = dataRepository.getArticle(id, FetchMode.OFFLINE) ?: return@forEachIndexed

                    // The position is read before getLayoutType suspends; this works only because
                    // nothing else writes to the map in the meantime.
                    val position = articleListContentMap.size
                    // index counts every element of the block, including skipped ones, so if
                    // element 0 is skipped, no article in the block becomes a top article.
                    val layoutType = getLayoutType(blockItem.layout, index)

                    articleListContentMap[position] =
                        ArticleListContentEntity(
                            article,
                            layoutType
                        )
                }
                continuation.resume(Unit)
            }
        }
    }

    // The first article of a block with a top-article layout is shown as a top article.
    private suspend fun getLayoutType(
        layout: String?,
        index: Int
    ): ArticleListContentLayoutType = coroutineScope {
        suspendCoroutine<ArticleListContentLayoutType> { continuation ->
            launch(Dispatchers.Default) {
                // A null layout, or one not in the array, gives STANDARD_ARTICLE; index 1 is
                // standard even under a top-article layout.
                val layoutType = if (index == 0 && topArticleArray.contains(layout)) {
                    TOP_ARTICLE
                } else {
                    STANDARD_ARTICLE
                }
                continuation.resume(layoutType)
            }
        }
    }

    /**
     * Returns null and leaves the map untouched when the banner has no ad size, and true after
     * appending; callers ignore the value.
     */
    private suspend fun putBannerAd(
        articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
        banner: Banner
    ): Boolean? = coroutineScope {
        suspendCoroutine<Boolean?> { continuation ->
            launch(Dispatchers.Default) {
                val size = banner.toBannerAdSize() ?: run {
                    continuation.resume(null)
                    return@launch
                }

                val adUnitId = banner.correctAdUnitId
                val correctNoConsentAdUnitId = banner.correctNoConsentAdUnitId
                val position = articleListContentMap.size
                // The small-screen and large-screen ads use the same unit ids and the same single
                // size, so both screen classes get identical ads.
                val smallScreenAd = BannerAd(adUnitId, correctNoConsentAdUnitId, listOf(size))
                val largeScreenAd =
                    BannerAd(adUnitId, correctNoConsentAdUnitId, listOf(size))

                val bannerAds =
                    BannerAds(smallScreenAd, largeScreenAd).copy()

                articleListContentMap[position] =
                    ArticleListContentEntity(
                        bannerAds,
                        BANNER_AD
                    )

                continuation.resume(true)
            }
        }
    }


    /**
     * Appends a section header built from the block's header text at the next free position; the
     * caller only calls it when that text is not blank.
     */
    private suspend fun addHeaderBlock(
        articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
        blockItem: BlockItem,
    ): Boolean = coroutineScope {
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                articleListContentMap[articleListContentMap.size] =
                    ArticleListContentEntity(
                        ArticleListBlockHeaderContent(
                            null,
                            blockItem.headerText
                        ),
                        BLOCK_HEADER_SECTION
                    )
                continuation.resume(true)
            }
        }
    }
}
