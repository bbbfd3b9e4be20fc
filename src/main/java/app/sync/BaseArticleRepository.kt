/*
 * BaseArticleRepository holds the shared content state: an article cache, job ads, the menu and
 * two FetchMode flows. FrontpageSyncManager adds the sync itself. A sync claims syncMethodFlow
 * through trySetSyncMethod, which only a strictly higher priority wins, and publishes its mode on
 * the status flow. It then always clears the status and releases the claim in finally. Most
 * suspend reads wrap a launched IO child in a cancellable continuation and log a cancellation that
 * has a cause. Front pages are kept in a map and, after any non-offline sync, handed to the back
 * end's page store.
 */
package app.sync

import android.content.SharedPreferences
import app.analytics.ArticleCache
import app.analytics.toFrapiArticle
import app.analytics.extractServiceId
import app.analytics.extractArticleOrAnyId
import app.analytics.getDefaultPreferences
import app.articles2.BffService
import app.AuthConstants
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Collectors
import ui.drawer.MenuRenderer
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import app.articles2.frontpageMapSuspend
import app.auth3.FirebaseIdTokenProvider
import app.config.ConfigRefresher
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.android.entities.capi.template.ArticleListTemplate
import dk.jp.android.entities.capi.servicePage.ServicePage
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Subclasses supply syncData, getFrontpage and getTemplateFlow; the caching, claim handling and
 * job-ad logic here are shared.
 */
abstract class BaseArticleRepository(val bffService: BffService) : ArticleRepository {
    val tag: String = this::class.java.simpleName

    /**
     * Null means no sync holds the claim; inside this class only trySetSyncMethod and
     * releaseSyncMethod write it.
     */
    private val syncMethodFlow: MutableStateFlow<FetchMode?> = MutableStateFlow(null)
    /**
     * The last known job-ad set. getJobAds reads it first and stores offline loads in it.
     */
    val jobAdsFlow: MutableStateFlow<Set<JobAd>> = MutableStateFlow(emptySet())
    /**
     * Mode of the sync in progress; syncData sets it after a successful claim and resets it to
     * null in its finally.
     */
    private val syncStatusFlow: MutableStateFlow<FetchMode?> = MutableStateFlow(null)
    /**
     * Held weakly so the repository does not keep a menu renderer alive; once the renderer is
     * collected, menus stop being delivered.
     */
    private var menuChangedListener : WeakReference<MenuRenderer?> = WeakReference(null)

    val crashlytics: FirebaseCrashlytics = Firebase.crashlytics
    /**
     * Keyed by sanitised id. getArticle reads and writes it from parallel IO children started by
     * getArticlesByIds, hence the concurrent map.
     */
    val articleCache = ConcurrentHashMap<String, Article>()

    /** Closed when a sync is cancelled or a newer online sync starts. */
    val pendingSync: Channel<SyncResult> = Channel(Channel.CONFLATED)
    /**
     * Observable delegate behind parsedMenuCache, so every setMenu pushes the menu to the current
     * renderer.
     */
    private val menuHolder = object: ObservableProperty<Menu?>(null) {
        // This runs on every assignment, even when the menu is unchanged. Once the renderer has
        // been collected, updates are silently dropped.
        override fun afterChange(property: KProperty<*>, oldValue: Menu?, newValue: Menu?) {
            menuChangedListener
                .get()
                ?.render(newValue)
        }
    }

    private var parsedMenuCache: Menu? by menuHolder

    /**
     * syncData calls this in its finally with the mode it claimed. For example, with priority 2
     * held, a release with 1 keeps the claim, and one with 2 or 3 clears it.
     */
    fun releaseSyncMethod(syncMethod: FetchMode) {
        // Elvis binds tighter than <=, so an empty holder counts as -1. The method is cleared when
        // the caller's priority is at least the held one, so a lower-priority caller cannot clear
        // a higher-priority sync.
        if (syncMethodFlow.value?.priority() ?: -1 <= syncMethod.priority()) {
            syncMethodFlow.value = null
        }
    }

    /**
     * Example: with nothing held (-1), any mode of priority 0 or more wins; with priority 2 held,
     * a claim of 2 returns false and only 3 or more replaces it.
     */
    fun trySetSyncMethod(syncMethod: FetchMode): Boolean {
        // The claim must be strictly higher than the holder's, so an equal-priority sync cannot
        // take over a running one. An empty holder counts as -1.
        val hasPriority = syncMethod.priority() > syncMethodFlow.value?.priority() ?: -1
        if (hasPriority) {
            syncMethodFlow.value = syncMethod
        }
        return hasPriority
    }

    /**
     * Resolves one article by syncMethod. OFFLINE reads only the cache, OFFLINE_WITH_FALLBACK
     * fetches only on a cache miss, ONLINE fetches with no cache fallback, and other modes fetch
     * and fall back to the cache.
     */
    override suspend fun getArticle(id: String, syncMethod: FetchMode): Article? {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    // The sanitised id is both the cache key and the id sent to the back end, so
                    // both must use this form.
                    val sanitizedId = id.extractArticleOrAnyId(true)

                    // An id that cannot be sanitised yields null without any fetch or cache
                    // lookup.
                    if(sanitizedId == null) {
                        continuation.resume(null)
                        return@launch
                    }

                    val cachedArticle = articleCache[sanitizedId]

                    // Early exit if no syncing should occur.
                    if (syncMethod == FetchMode.OFFLINE || (syncMethod == FetchMode.OFFLINE_WITH_FALLBACK && cachedArticle != null)) {
                        continuation.resume(cachedArticle)
                        return@launch
                    }

                    // The back end is asked for a one-element set and the entry under the same key
                    // is picked out; a null result or a missing key both count as no article.
                    val fetchedArticle = bffService.fetchArticles(setOf(sanitizedId), syncMethod).value?.get(sanitizedId)
                    // ONLINE never falls back to the cache. Every other mode returns the cached
                    // copy when the fetch yields nothing.
                    val articleToReturn = fetchedArticle
                        ?: if (syncMethod != FetchMode.ONLINE) cachedArticle else null

                    // Only a successful fetch updates the cache, so a failed fetch leaves the
                    // older copy in place.
                    fetchedArticle?.let {
                        // The cache only grows here and is never pruned in this class.
                        articleCache[sanitizedId] = it
                    }

                    continuation.resume(articleToReturn)
                }

                // The continuation is resumed from the child launch. coroutineScope still waits
                // for that child before returning.
                continuation.invokeOnCancellation { ex ->
                    ex?.let { JPLog.logException(crashlytics, tag, it.fillInStackTrace()) }
                }
            }
        }
    }

    /**
     * The assignment goes through the observable delegate, so render runs on the caller's thread
     * before setMenu returns.
     */
    fun setMenu(menu: Menu?) {
        parsedMenuCache = menu
    }

    /**
     * Replaces any earlier listener, so only the latest renderer receives menus.
     */
    override fun setMenuChangedListener(menuChangedListenerReference: WeakReference<MenuRenderer?>) {
        this.menuChangedListener = menuChangedListenerReference
    }

    /**
     * Clears the shared ArticleCache object, not this repository's articleCache map, which keeps
     * its entries.
     */
    fun clearCaches() {
        ArticleCache.clear()
    }

    override suspend fun getJobAds(): Set<JobAd>{
        // A supervisor scope, so the failed load reaches the handler below instead of failing the call.
        return supervisorScope {
            suspendCancellableCoroutine { continuation ->
                launch (object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
                    override fun handleException(context: CoroutineContext, exception: Throwable) {
                        JPLog.logException(crashlytics, tag, exception.fillInStackTrace(), "getJobAds() failed: ")
                        continuation.resume(jobAdsFlow.value)
                    }

                }+ Dispatchers.IO){
                    // A non-empty set is reused, and so is the current one while an online sync
                    // holds the method. Otherwise the job ads are loaded offline. An empty result
                    // is stored too, so the next call will load again.
                    val jobAds = if (jobAdsFlow.value.isNotEmpty() || syncMethodFlow.value?.isOnline() == true) {
                        jobAdsFlow.value
                    } else {
                        val ads = loadJobAds(FetchMode.OFFLINE)
                        jobAdsFlow.value = ads
                        ads

                    }
                    continuation.resume(jobAds)
                }

                continuation.invokeOnCancellation { ex ->
                    ex?.let { JPLog.logException(crashlytics, tag, it.fillInStackTrace()) }
                }
            }
        }
    }


    /**
     * Each id becomes its decimal string, for example 123 becomes "123", and goes through
     * getArticle with the same mode. The results are converted to FRAPIArticle.
     */
    override suspend fun getArticlesByIds(
        articleIds: Set<Int>,
        syncMethod: FetchMode
    ): List<FRAPIArticle> {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch (Dispatchers.IO){
                    // The stream only creates the deferreds. Each article is fetched on IO through
                    // getArticle, so the same cache and fallback rules apply per id.
                    val results = articleIds.parallelStream()
                        .map { id ->
                            async(Dispatchers.IO) {
                                getArticle(id = "$id", syncMethod = syncMethod)?.toFrapiArticle()
                            }.apply { start() }
                        }
                        .collect(Collectors.toList())
                    // Ids with no article are dropped, so the list can be shorter than the input.
                    continuation.resume(results.awaitAll().filterNotNull())
                }

                continuation.invokeOnCancellation { ex ->
                    ex?.let { JPLog.logException(crashlytics, tag, it.fillInStackTrace()) }
                }
            }
        }
    }

    override fun getSyncMethodFlow(): MutableStateFlow<FetchMode?> {
        return syncMethodFlow
    }

    override fun getSyncStatus(): StateFlow<FetchMode?> = syncStatusFlow

    /**
     * AuthConstants.sync_job_ads is read on every call, and a null response from the service also
     * becomes the empty set.
     */
    suspend fun loadJobAds(syncMethod: FetchMode): Set<JobAd> {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    // When job-ad syncing is off, this returns an empty set without calling the
                    // service.
                    val jobAds = (if (AuthConstants.sync_job_ads) {
                        bffService.fetchJobAds(syncMethod).value
                    } else {
                        null
                    })?.toSet() ?: emptySet()
                    continuation.resume(jobAds)
                }

                continuation.invokeOnCancellation { ex ->
                    ex?.let { JPLog.logException(crashlytics, tag, it.fillInStackTrace()) }
                }
            }
        }
    }

    fun getSyncStatusFlow(): MutableStateFlow<FetchMode?> = syncStatusFlow

    fun getMenu(): Menu? = parsedMenuCache

    /**
     * Read anew from the application context on every access, with nothing cached in the
     * repository.
     */
    val sharedPreferences: SharedPreferences get() = JpApplication.appContext.getDefaultPreferences()

    /**
     * Shared method for creating the sync-trace.
     */
    suspend fun createSyncTrace(syncMethod: FetchMode): Trace {
        return coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    val trace = FirebasePerformance.getInstance().run {
                        when {
                            // This is checked before INITIAL, and connectivity is only consulted
                            // for ONLINE_WITH_FALLBACK.
                            syncMethod == FetchMode.ONLINE_WITH_FALLBACK && !NetworkConnectivityMonitor.isConnected() -> {
                                // Trace if we have not internet.
                                newTrace("SYNC_TRACE_CACHED")
                            }

                            syncMethod == FetchMode.INITIAL -> {
                                // Trace if we have never fetched data before.
                                newTrace("SYNC_TRACE_FIRST")
                            }

                            else -> {
                                // Trace the conventional sync-trace.
                                newTrace("SYNC_TRACE_STANDARD")
                            }
                        }
                    }
                    // The trace is only created here. A Firebase trace records nothing until
                    // start() is called on it.
                    continuation.resume(trace)
                }

                continuation.invokeOnCancellation { ex ->
                    ex?.let { JPLog.logException(crashlytics, tag, it) }
                }
            }
        }
    }

}

/** The content the screens read: sync, articles by id, front pages, job ads and the menu. */
interface ArticleRepository {
    /**
     * In FrontpageSyncManager, the result is IGNORED when a sync of equal or higher priority
     * already holds the claim.
     */
    suspend fun syncData(fetchMode: FetchMode, templateId: String?): SyncResult

    suspend fun getArticle(id: String, syncMethod: FetchMode): Article?

    suspend fun getArticlesByIds(articleIds: Set<Int>, syncMethod: FetchMode): List<FRAPIArticle>

    /**
     * The Triple holds the load status, the page (null when unavailable) and the error the load
     * reported, if any.
     */
    suspend fun getFrontpage(id: String): Triple<SyncResult, Frontpage?, Throwable?>

    suspend fun getJobAds(): Set<JobAd>

    fun setMenuChangedListener(menuChangedListenerReference: WeakReference<MenuRenderer?>)

    fun getSyncMethodFlow(): MutableStateFlow<FetchMode?>

    fun getSyncStatus(): StateFlow<FetchMode?>

    /** The list template of a template id; only the template (CAPI) flavour has them. */
    suspend fun getTemplate(id: String): ArticleListTemplate? = null

    /** A service page by its url; only the template (CAPI) flavour has them. */
    suspend fun getServicePage(servicePageUrl: String): ServicePage? = null

    /** The article screen's template as the last sync loaded it. */
    fun getTemplateFlow(): StateFlow<ArticleTemplate?>
}

/**
 * The back-end (BFF) repository AppModule builds: a sync loads the menu, the article template and
 * the front-page map, then the front pages' articles; a lower-priority sync during a running one is
 * IGNORED.
 */
class FrontpageSyncManager(
    private val configRefresher: ConfigRefresher,
    private val idTokenProvider: FirebaseIdTokenProvider,
    bffService: BffService,
) : BaseArticleRepository(bffService) {

    /**
     * Front pages by id, filled by syncFrontpageMap and getFrontpage and never cleared here;
     * getFrontpage answers from this map first.
     */
    private val frontpages = ConcurrentHashMap<String, Frontpage>()
    /**
     * Null until updateArticleTemplate first receives a template, and a later empty fetch keeps
     * the previous one.
     */
    private val templateFlow = MutableStateFlow<ArticleTemplate?>(null)

    override fun getTemplateFlow(): StateFlow<ArticleTemplate?> = templateFlow

    /** The service page a service-page url names, from the back end or, without an answer, as last stored. */
    override suspend fun getServicePage(servicePageUrl: String): ServicePage? {
        // A URL from which no service id can be extracted is used whole as the stored key.
        val key = servicePageUrl.extractServiceId() ?: servicePageUrl
        return bffService.fetchStored<ServicePage>("servicePage/$key", FetchMode.ONLINE_WITH_FALLBACK).value
    }

    /**
     * Order of steps: claim, publish the status, create and start the trace, run the dispatched
     * step, then the timed sync. A timeout becomes TIMEOUT, and any other exception propagates
     * after finally has stopped the trace, cleared the status and released the claim.
     */
    override suspend fun syncData(fetchMode: FetchMode, templateId: String?): SyncResult {
        // An ignored call returns before touching the status flow or a trace, so it cannot reset
        // the running sync's state.
        if (!trySetSyncMethod(fetchMode)) {
            return SyncResult.IGNORED
        }
        getSyncStatusFlow().value = fetchMode
        val trace = createSyncTrace(fetchMode)
        trace.start()
        return try {
            // coroutineScope returns only after every child started in the scope passed to run has
            // completed, so the timed sync begins after the dispatched step.
            coroutineScope { AwaitDispatchedSync(fetchMode, tag, this@FrontpageSyncManager).run(this) }
            // A null templateId is passed on as the empty string.
            TimedFrontpageSync(fetchMode, tag, this, templateId ?: "", trace).run()
        } catch (e: TimeoutCancellationException) {
            JPLog.logException(crashlytics, tag, e, "syncData($fetchMode) timed out")
            SyncResult.TIMEOUT
        } finally {
            trace.stop()
            getSyncStatusFlow().value = null
            releaseSyncMethod(fetchMode)
        }
    }

    /**
     * A cached page returns CACHE at once. Otherwise the whole map for the menu is loaded with
     * OFFLINE_WITH_FALLBACK and merged in. The answer carries that load's status and error even
     * when the requested id is still missing.
     */
    override suspend fun getFrontpage(id: String): Triple<SyncResult, Frontpage?, Throwable?> {
        frontpages[id]?.let { return Triple(SyncResult.CACHE, it, null) }
        // Without a menu there are no page ids to load, so the answer is GENERAL_ERROR with
        // neither a page nor an error.
        val menu = getMenu() ?: return Triple(SyncResult.GENERAL_ERROR, null, null)
        val result = bffService.frontpageMapSuspend(menu, FetchMode.OFFLINE_WITH_FALLBACK)
        result.value?.let { frontpages.putAll(it) }
        return Triple(result.status, frontpages[id], result.error)
    }

    suspend fun updateArticleTemplate(fetchMode: FetchMode) {
        // A null result leaves templateFlow unchanged.
        bffService.fetchStored<ArticleTemplate>("articleTemplate", fetchMode).value?.let { templateFlow.value = it }
    }

    suspend fun updateMenu(fetchMode: FetchMode) {
        // Only a non-null menu reaches setMenu, so a failed fetch never pushes null to the
        // renderer.
        bffService.fetchStored<Menu>("menu", fetchMode).value?.let { setMenu(it) }
    }

    /** The front-page map for the menu's ids, and the articles on those pages by id. */
    suspend fun syncFrontpageMap(fetchMode: FetchMode): Pair<SyncResult, Map<String, Article>?> {
        val menu = getMenu() ?: return SyncResult.GENERAL_ERROR to null
        val result = bffService.frontpageMapSuspend(menu, fetchMode)
        // On a failed map load, nothing is merged and only the status comes back.
        val pages = result.value ?: return result.status to null
        frontpages.putAll(pages)
        // Ids are gathered from every zone of every page, null zones, article lists and ids are
        // skipped, and duplicates merge. For example, pages holding ids {1,2} and {2,3} request
        // {1,2,3}.
        val ids = pages.values.flatMap { page -> page.zones.orEmpty().flatMap { it.frapiArticles.orEmpty() } }
            .mapNotNull { it.id?.toString() }.toSet()
        // The status is the front-page load's; the article fetch's own status is dropped, and only
        // its map is returned.
        return result.status to bffService.fetchArticles(ids, fetchMode).value
    }

    /** Stores the front pages the last sync loaded, for the next offline start. */
    suspend fun updateArticlesFromFrontpage(fetchMode: FetchMode, tag: String) {
        // OFFLINE syncs skip the store. Every other mode hands over a HashMap copy, so later
        // writes to frontpages do not change what syncPages received.
        if (fetchMode != FetchMode.OFFLINE) {
            bffService.syncPages(HashMap(frontpages))
        }
    }
}

/** Runs on Dispatchers.IO when a sync is dispatched; the sync itself follows in TimedFrontpageSync. */
internal fun dispatchedSyncBlock(
    fetchMode: FetchMode,
    tag: String,
    repo: BaseArticleRepository,
    continuation: CancellableContinuation<Unit>,
) {
    // Only logs under SYNC_DEBUG_LOG and resumes at once with Unit.
    JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) dispatched.")
    continuation.resume(Unit)
}

/**
 * Once closed, the channel stays closed: later sends throw, and receivers finish after any
 * buffered result.
 */
internal fun cancelSync(repo: BaseArticleRepository) {
    repo.pendingSync.close()
}
