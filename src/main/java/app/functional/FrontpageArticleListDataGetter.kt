/*
 * Loads a frontpage from the repository and flattens its zones into a map of list entries keyed by
 * position: block headers, articles, spacers and banners. The outcome goes out on the inherited
 * resultFlow as loading, then success or error. fetchFrontpage suspends until FrontpageLoader.load
 * resumes its continuation with the Boolean from the last tryEmit. Each helper runs its work in a
 * child coroutine on Dispatchers.Default and suspends until that work resumes it, so calls run one
 * after another. That order matters because every insert uses the map's current size as its key,
 * which keeps entries in insertion order from 0 upward.
 */
package app.functional

import coordinator.TopImagesUtils
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.android.entities.frapi.frontpage.FrontpageMetadata
import dk.jp.android.entities.frapi.frontpage.Zone
import dk.jp.android.entities.frapi.frontpage.ZoneDisplayLayout
import dk.jp.android.entities.frapi.frontpage.ZoneMetadata
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.android.features.articleList.ArticleListContent
import dk.jp.android.features.articleList.ArticleListViewModel
import dk.jp.android.features.bannerAds.BannerAds
import dk.jp.common.JPLog
import app.articles.binding.ArticleListContentLayoutType
import articleList.ArticleListBlockHeaderContent
import articleList.ArticleListContentEntity
import articleList.ArticleListContentMap
import articleList.FrontpageMetadataContent
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.articles2.Resource
import app.sync.ArticleRepository
import app.analytics.ColumnCountResolver
import app.analytics.parseHexColor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

class FrontpageArticleListDataGetter(private val dataRepository: ArticleRepository) :
    ArticleListDataGetter() {

    /**
     * Returns the Boolean that the loader passes to the continuation. coroutineScope makes the
     * launched loader a child of this call, so cancelling the caller also cancels the loading
     * work.
     */
    override suspend fun fetchFrontpage(sectionId: String): Boolean = coroutineScope {
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.Default) {
                FrontpageLoader.load(this@FrontpageArticleListDataGetter, sectionId, cont)
            }
            // If the continuation is cancelled, the handler receives the cancellation cause, which
            // may be null.
            cont.invokeOnCancellation(CrashlyticsErrorLogger)
        }
    }

    /**
     * Logs a non-null cancellation cause to Crashlytics under a fixed tag and ignores null.
     * fillInStackTrace replaces the throwable's recorded stack with the stack at the point of
     * logging.
     */
    private object CrashlyticsErrorLogger : Function1<Throwable?, Unit> {
        override fun invoke(th: Throwable?) {
            th?.let {
                JPLog.logException(
                    Firebase.crashlytics,
                    "FRAPIArticleListDataGetter",
                    it.fillInStackTrace()
                )
            }
        }
    }

    private object FrontpageLoader {

        suspend fun load(
            getter: FrontpageArticleListDataGetter,
            sectionId: String,
            cont: CancellableContinuation<Boolean>
        ) {
            // A fresh map is made for each load. Its keys run 0..n-1 because every insert uses the
            // current size as the key.
            val articleListContentMap = ConcurrentHashMap<Int, ArticleListContentEntity>()
            // Loading is emitted first, and whether tryEmit accepted it is not checked.
            getter.resultFlow.tryEmit(Resource.loading(null))

            val resolvedSectionId =
                ArticleListViewModel.resolveSectionId(sectionId)

            // The repository result is destructured into three parts. The third part becomes the
            // cause of the error built below.
            val (syncResult, frontpage, exception) =
                getter.dataRepository.getFrontpage(resolvedSectionId)

            // A null frontpage is also counted as having no articles, so the error message reports
            // both flags consistently.
            val isContainsNoArticles = frontpage == null || frontpage.containsNoArticles()

            // This is null when there is no frontpage. Otherwise it is whether renderZones'
            // emission of success or error was accepted by the flow.
            val renderFrontpageTryEmitSucceeded =
                frontpage?.let { renderZones(it, articleListContentMap, getter, sectionId) }

            // Any one of the three conditions leads to an error emission. This includes a
            // frontpage that renderZones already emitted as success but that reports
            // containsNoArticles.
            if (frontpage == null || isContainsNoArticles || !(renderFrontpageTryEmitSucceeded ?: false)) {
                val errorMessage = "failed to get Frontpage: $resolvedSectionId,\n" +
                        "syncResult: $syncResult,\n" +
                        "frontpage is Null: ${frontpage == null},\n" +
                        "frontpage contains no articles: $isContainsNoArticles\n" +
                        "renderFrontpageTryEmitSucceeded: $renderFrontpageTryEmitSucceeded"
                // The caller is resumed with the result of this error's tryEmit. As a result,
                // fetchFrontpage can return true even when loading failed, as long as the error
                // was delivered.
                val result = getter.resultFlow.tryEmit(
                    Resource.error(
                        Exception(errorMessage, exception).fillInStackTrace()
                    )
                )
                cont.resume(result)
            } else {
                cont.resume(renderFrontpageTryEmitSucceeded ?: false)
            }
        }

        /**
         * Appends one entry at key = current size; for example, a map holding keys 0–2 gets the
         * new entry at 3. It always resumes with true.
         */
        private suspend fun putArticleEntry(
            articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
            content: ArticleListContent,
            layoutType: ArticleListContentLayoutType
        ): Boolean = coroutineScope {
            suspendCancellableCoroutine { cont ->
                launch(Dispatchers.Default) {
                    articleListContentMap.put(
                        articleListContentMap.size,
                        ArticleListContentEntity(content, layoutType)
                    )
                    cont.resume(true)
                }
            }
        }

        /**
         * The first banner in an empty map is copied with copy(), and any banner placed after
         * existing entries uses copyChild(). The entry is then appended at key = current size.
         */
        private suspend fun putBannerEntry(
            articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
            banners: BannerAds
        ): Boolean = coroutineScope {
            suspendCancellableCoroutine { cont ->
                launch(Dispatchers.Default) {
                    val bannerContent = if (articleListContentMap.size > 0) {
                        banners.copyChild()
                    } else {
                        banners.copy()
                    }
                    val entity = ArticleListContentEntity(
                        bannerContent,
                        ArticleListContentLayoutType.BANNER_AD
                    )
                    articleListContentMap.put(articleListContentMap.size, entity)
                    cont.resume(true)
                }
            }
        }

        // Adds an extra-space header when the last entry is an article; false when the map is empty.
        private suspend fun addSpacerAfterArticle(
            articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
            frontpageMetadata: FrontpageMetadata
        ): Boolean = coroutineScope {
            // The last entry is read at key size - 1, which depends on keys being contiguous. If
            // that entry is a header or banner rather than an FRAPIArticle, nothing is added and
            // the result stays true.
            suspendCancellableCoroutine { cont ->
                launch(Dispatchers.Default) {
                    var result = true
                    if (articleListContentMap.isEmpty()) {
                        result = false
                    } else {
                        val previous = articleListContentMap[articleListContentMap.size - 1]
                        if (previous?.content is FRAPIArticle) {
                            result = putArticleEntry(
                                articleListContentMap,
                                FrontpageMetadataContent(frontpageMetadata),
                                ArticleListContentLayoutType.BLOCK_HEADER_EXTRA_SPACE
                            )
                        }
                    }
                    cont.resume(result)
                }
            }
        }

        /**
         * Resumes with null when the zone has no article list, otherwise with Unit. No zone header
         * or banners are added here.
         */
        private suspend fun renderZoneArticles(
            zone: Zone,
            articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
            frontpageMetadata: FrontpageMetadata
        ): Unit? = coroutineScope {
            suspendCancellableCoroutine<Unit?> { cont ->
                launch(Dispatchers.Default) {
                    val articles = zone.frapiArticles
                    if (articles == null) {
                        cont.resume(null)
                        return@launch
                    }
                    // Articles are sorted newest first by epoch. compareValues treats null as
                    // smallest, so with the reversed arguments, articles with a null epoch end up
                    // last.
                    val sortedArticles = articles.sortedWith { a, b ->
                        compareValues(b.epoch, a.epoch)
                    }
                    // Tracks the previous article's relative date so that a date header is
                    // inserted only when the date changes.
                    var lastRelativeDate: String? = null

                    for (article in sortedArticles) {
                        val currentRelativeDate = article.relativeDate
                        // Example: dates Today, Today, Yesterday produce header Today, article,
                        // article, spacer, header Yesterday, article. The spacer appears because
                        // the entry before the second header is an article. On the first article a
                        // header is added only when its date is non-null, since the tracker starts
                        // at null.
                        if (currentRelativeDate != lastRelativeDate) {
                            addSpacerAfterArticle(articleListContentMap, frontpageMetadata)
                            putArticleEntry(
                                articleListContentMap,
                                ArticleListBlockHeaderContent(
                                    null,
                                    currentRelativeDate.toString(),
                                    null,
                                    null,
                                    ZoneMetadata(null, "ffffff", null, "000000", null),
                                    ArticleListContentLayoutType.LATEST_NEWS_BLOCK_HEADER
                                ),
                                ArticleListContentLayoutType.LATEST_NEWS_BLOCK_HEADER
                            )
                        }

                        // Every article is appended with the latest-news layout, whether or not a
                        // header was just added. The result of the spacer call above is ignored.
                        putArticleEntry(
                            articleListContentMap,
                            article,
                            ArticleListContentLayoutType.LATEST_NEWS_FRAPI_ARTICLE
                        )
                        lastRelativeDate = currentRelativeDate
                    }
                    cont.resume(Unit)
                }
            }
        }

        /**
         * On the resolved frontpage id, zones whose identifier is one of the two listed names are
         * excluded. For any other section the filter list is empty, so no zone is removed.
         */
        private fun isInZoneFilter(zone: Zone, sectionId: String): Boolean {
            val zoneFilter = if (ArticleListViewModel.resolveSectionId(
                    sectionId
                ) == ArticleListViewModel.frontpageId
            ) {
                listOf("latest_news_zone", "content_marketing_zone")
            } else {
                listOf()
            }
            return zoneFilter.contains(zone.identifier)
        }

        private suspend fun renderZones(
            frontpage: Frontpage,
            articleListContentMap: ConcurrentHashMap<Int, ArticleListContentEntity>,
            getter: FrontpageArticleListDataGetter,
            sectionId: String
        ): Boolean = coroutineScope {
            suspendCancellableCoroutine { cont ->
                launch(Dispatchers.Default) {
                    // The map is cleared so that keys restart at 0 for this render.
                    articleListContentMap.clear()
                    val appZoneList = frontpage.zones.toMutableList()

                    // Filtering works on a mutable copy, so frontpage.zones itself is not
                    // modified.
                    appZoneList.removeIf { isInZoneFilter(it, sectionId) }

                    appZoneList.forEach { zone ->
                        val zoneLayoutType = zone.metadata?.displayLayout
                        if (zoneLayoutType == ZoneDisplayLayout.LATEST_NEWS) {
                            // Latest news zones are rendered without banners
                            renderZoneArticles(zone, articleListContentMap, frontpage.metadata)
                        } else {
                            // A new flag is created for each zone, so the first article of every
                            // standard zone gets the TOP layout.
                            var isFirstArticle = AtomicBoolean(false)
                            val articles = zone.frapiArticles

                            // The spacer, zone header and articles are added only when
                            // TopImagesUtils.process returns a non-null list. The spacer is added
                            // only if the previous entry is an article.
                            articles?.let { listArticles ->
                                TopImagesUtils.process(listArticles)?.let { articlesWithImage ->
                                    addSpacerAfterArticle(articleListContentMap, frontpage.metadata)
                                    putArticleEntry(
                                        articleListContentMap,
                                        ArticleListBlockHeaderContent(
                                            null,
                                            zone.title,
                                            null,
                                            null,
                                            zone.metadata,
                                            ArticleListContentLayoutType.BLOCK_HEADER_FRAPI_ZONE
                                        ),
                                        ArticleListContentLayoutType.BLOCK_HEADER_FRAPI_ZONE
                                    )

                                    articlesWithImage.forEachIndexed { index, article ->
                                        if (zoneLayoutType == ZoneDisplayLayout.MOST_READ) {
                                            // Most-read rankings are 1-based; for example, index 0
                                            // becomes ranking 1.
                                            article.mostReadRanking = index + 1
                                        }
                                        // The zone's content background color overrides the
                                        // article color only when parseHexColor returns a value.
                                        // That value is stored as an Int.
                                        zone.metadata?.let { metadata ->
                                            metadata.contentBackgroundColor?.let { backgroundColor ->
                                                backgroundColor.parseHexColor()?.let { color ->
                                                    article.overrideBackgroundColor = color.toInt()
                                                }
                                            }
                                        }
                                        // MOST_READ and DAILY_LIVE_CONTENT zones use fixed
                                        // layouts. In other zones, compareAndSet succeeds only
                                        // once, so the first article is TOP and the rest are
                                        // STANDARD.
                                        val layoutType =
                                            if (zoneLayoutType == ZoneDisplayLayout.MOST_READ) {
                                                ArticleListContentLayoutType.MOST_READ_FRAPI_ARTICLE
                                            } else if (zoneLayoutType == ZoneDisplayLayout.DAILY_LIVE_CONTENT) {
                                                ArticleListContentLayoutType.DAILY_LIVE_CONTENT_ARTICLE
                                            } else {
                                                if (isFirstArticle.compareAndSet(
                                                        false,
                                                        true
                                                    )
                                                ) ArticleListContentLayoutType.TOP_FRAPI_ARTICLE else ArticleListContentLayoutType.STANDARD_FRAPI_ARTICLE
                                            }

                                        putArticleEntry(articleListContentMap, article, layoutType)
                                    }
                                }
                            }

                            // A banner is appended after the zone's articles. This happens even
                            // when the zone added no articles, provided toBannerAds returns
                            // non-null.
                            zone.banners?.toBannerAds()?.let { banner ->
                                putBannerEntry(articleListContentMap, banner)
                            }
                        }
                    }

                    // An empty map becomes an error, which load then reports as a failed render.
                    val result =
                        if (articleListContentMap.isEmpty()) {
                            Resource.error(
                                IllegalArgumentException("articleListContent is empty").fillInStackTrace()
                            )
                        } else {
                            // The map is wrapped together with the tracking id, a column count
                            // resolved from the metadata color, and the frontpage title.
                            val map = ArticleListContentMap(
                                articleListContentMap,
                                frontpage.metadata.trackingId,
                                ColumnCountResolver.resolve(frontpage.metadata.color),
                                frontpage.title
                            )
                            Resource.success(map)
                        }

                    // Resumes with whether the flow accepted the emission. load uses this value to
                    // decide whether to emit its own error.
                    cont.resume(getter.resultFlow.tryEmit(result))
                }
            }
        }
    }
}
