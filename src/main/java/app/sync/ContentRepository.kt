package app.sync

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.perf.metrics.Trace
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.articles2.ArticleMapper
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import app.articles2.BffService
import app.auth3.FirebaseIdTokenProvider
import app.config.ConfigRefresher
import app.firebase.FirebaseProvider
import app.analytics.extractServiceId
import com.google.firebase.Firebase
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.firestore
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.android.entities.capi.template.ArticleListTemplate
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.android.entities.frapi.frontpage.Frontpage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await

/**
 * The template (CAPI) flavour of the repository, built when AuthConstants.use_bff_for_frontpages
 * is off: menu, service pages, list templates, the article template and the articles are read
 * through Firestore, whose offline cache serves the OFFLINE modes.
 */
class ContentRepository(
    private val configRefresher: ConfigRefresher,
    private val idTokenProvider: FirebaseIdTokenProvider,
    private val firebaseProvider: FirebaseProvider,
    bffService: BffService,
) : BaseArticleRepository(bffService) {

    private val logTag: String get() = tag

    /** Service pages by key, as the last sync or lookup read them. */
    val servicePages = ConcurrentHashMap<String, ServicePage>()

    /** List templates by key, as the last sync or lookup read them. */
    val articleListTemplates = ConcurrentHashMap<String, ArticleListTemplate>()

    private val servicePageCache get() = servicePages

    private val listTemplateCache get() = articleListTemplates

    private val articleTemplateState = MutableStateFlow<ArticleTemplate?>(null)

    private val availablePaywallPlansFlow = MutableStateFlow<List<String>>(emptyList())

    /** The in-memory lists a sync refills; flushing them makes the next lookup read Firestore. */
    internal val cache = ContentCache()

    inner class ContentCache {
        fun flush() {
            servicePages.clear()
            articleListTemplates.clear()
        }
    }

    override suspend fun syncData(fetchMode: FetchMode, templateId: String?): SyncResult = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch { launchSync(fetchMode, templateId.toString(), continuation) }
            continuation.invokeOnCancellation(SyncCancelHandler(fetchMode))
        }
    }

    /** Template lists have no front-page map; that is the back-end flavour's. */
    override suspend fun getFrontpage(id: String): Triple<SyncResult, Frontpage?, Throwable?> =
        Triple(SyncResult.GENERAL_ERROR, null, UnsupportedOperationException("no front-page map for $id"))

    override fun getTemplateFlow(): StateFlow<ArticleTemplate?> = articleTemplateState

    /** The list template of [id], from memory or else Firestore (cache first). */
    override suspend fun getTemplate(id: String): ArticleListTemplate? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) { articleListFetch(id, continuation) }
            continuation.invokeOnCancellation { logArticleListError(it) }
        }
    }

    /** The service page a service-page url names, from memory or else the Firestore cache. */
    override suspend fun getServicePage(servicePageUrl: String): ServicePage? = coroutineScope {
        val key = servicePageUrl.extractServiceId() ?: servicePageUrl
        suspendCancellableCoroutine { continuation ->
            launch(servicePageExceptionHandler(key, continuation) + Dispatchers.IO) {
                fetchServicePage(key, continuation)
            }
            continuation.invokeOnCancellation { logError(it) }
        }
    }

    /** List templates and service pages as [fetchMode] reads them. */
    suspend fun fetchContent(fetchMode: FetchMode): Pair<List<ArticleListTemplate>, List<ServicePage>> {
        val templates = read(LIST_TEMPLATES, fetchMode).map { snapshot ->
            snapshot.toObject(ArticleListTemplate::class.java).also { it.idString = snapshot.id }
        }
        val pages = read(SERVICE_PAGES, fetchMode).map { snapshot ->
            snapshot.toObject(ServicePage::class.java).also { it.idString = snapshot.id }
        }
        return templates to pages
    }

    private suspend fun fetchServicePagesAndTemplates(
        fetchMode: FetchMode
    ): Triple<List<ServicePage>, List<ArticleListTemplate>, ArticleTemplate?> {
        val (templates, pages) = fetchContent(fetchMode)
        return Triple(pages, templates, readDocument(ARTICLE_TEMPLATE, fetchMode, ArticleTemplate::class.java))
    }

    private suspend fun syncMenuWithFallback(fetchMode: FetchMode) {
        // The menu renderer is told on the main thread.
        readDocument(MENU, fetchMode, Menu::class.java)?.let { withContext(Dispatchers.Main, menuApplier(it)) }
    }

    private suspend fun fetchAvailablePaywallPlans(fetchMode: FetchMode): List<String> =
        read(PAYWALL_PLANS, fetchMode).map { it.id }

    /** The articles in Firestore into the article cache; CACHE when they came from the cache only. */
    private suspend fun syncCommonArticlesWithFallback(fetchMode: FetchMode): SyncResult {
        val snapshots = read(ARTICLES, fetchMode)
        snapshots.forEach { snapshot ->
            ArticleSnapshotFlow.mapSnapshot(snapshot).collect { article -> articleCache[article.idString] = article }
        }
        return when {
            snapshots.isEmpty() -> SyncResult.GENERAL_ERROR
            fetchMode == FetchMode.OFFLINE -> SyncResult.CACHE
            else -> SyncResult.OK
        }
    }

    /**
     * The documents of a collection: OFFLINE reads the cache only, OFFLINE_WITH_FALLBACK the cache
     * and the server when the cache has none, ONLINE and INITIAL the server, the others the server
     * with the cache as fallback.
     */
    private suspend fun read(path: String, fetchMode: FetchMode): List<QueryDocumentSnapshot> {
        val collection = Firebase.firestore.collection(path)
        val cached = if (fetchMode == FetchMode.OFFLINE || fetchMode == FetchMode.OFFLINE_WITH_FALLBACK) {
            collection.get(Source.CACHE).await().toList()
        } else {
            emptyList()
        }
        return when {
            fetchMode == FetchMode.OFFLINE || cached.isNotEmpty() -> cached
            fetchMode.requiresNetwork() -> collection.get(Source.SERVER).await().toList()
            else -> collection.get(Source.DEFAULT).await().toList()
        }
    }

    /** One document of the documents collection, read as [read] reads collections. */
    private suspend fun <T> readDocument(id: String, fetchMode: FetchMode, type: Class<T>): T? {
        val document = Firebase.firestore.collection(DOCUMENTS).document(id)
        val cached = if (fetchMode == FetchMode.OFFLINE || fetchMode == FetchMode.OFFLINE_WITH_FALLBACK) {
            document.get(Source.CACHE).await().toObject(type)
        } else {
            null
        }
        return when {
            fetchMode == FetchMode.OFFLINE || cached != null -> cached
            fetchMode.requiresNetwork() -> document.get(Source.SERVER).await().toObject(type)
            else -> document.get(Source.DEFAULT).await().toObject(type)
        }
    }

    /**
     * Error handler for a failed sync.
     */
    private inner class SyncErrorHandler(
        private val trace: Trace,
        private val fetchMode: FetchMode,
        private val continuation: CancellableContinuation<SyncResult>
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        /** @see CoroutineExceptionHandler.handleException */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            JPLog.logException(
                crashlytics,
                logTag,
                exception.fillInStackTrace(),
                "sync failed: "
            )
            trace.stop()
            releaseSyncMethod(fetchMode)
            // Resumes with a value rather than an exception, so the caller sees GENERAL_ERROR
            // instead of a thrown failure.
            continuation.resumeWith(Result.success(SyncResult.GENERAL_ERROR))
        }
    }

    /**
     * Releases the sync when its Job is cancelled.
     */
    private inner class SyncCancelHandler(private val fetchMode: FetchMode) :
        (Throwable?) -> Unit {
        override fun invoke(throwable: Throwable?) {
            // Only logs when a cause is given. The release runs either way.
            if (throwable != null) {
                JPLog.logException(crashlytics, logTag, throwable.fillInStackTrace())
            }
            releaseSyncMethod(fetchMode)
        }
    }

    /**
     * Updates the menu.
     */
    private fun menuApplier(menu: Menu): suspend CoroutineScope.() -> Unit = {
        setMenu(menu)
    }

    /**
     * Starts the trace and launches the sync with its error handler.
     */
    private suspend fun CoroutineScope.launchSync(
        fetchMode: FetchMode,
        tag: String,
        continuation: CancellableContinuation<SyncResult>
    ) {
        val trace = createSyncTrace(fetchMode)
        trace.start()
        val errorHandler = SyncErrorHandler(trace, fetchMode, continuation)
        // Failures that escape runSync go to errorHandler, which still resumes the caller with
        // GENERAL_ERROR.
        launch(errorHandler + Dispatchers.Default) {
            runSync(fetchMode, tag, trace, continuation)
        }
    }

    private suspend fun CoroutineScope.runSync(
        fetchMode: FetchMode,
        tag: String,
        trace: Trace,
        continuation: CancellableContinuation<SyncResult>
    ) {
        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) check for connection.")
        // A mode that needs the network ends with NO_NET, without syncing, when there is no connection.
        if (fetchMode.requiresNetwork() && !NetworkConnectivityMonitor.isConnected()) {
            releaseSyncMethod(fetchMode)
            trace.putAttribute("SYNC_RESULT", SyncResult.NO_NET.name)
            continuation.resumeWith(Result.success(SyncResult.NO_NET))
            return
        }
        // Only a sync that took the slot releases it; an IGNORED one leaves the running sync's.
        var ownsSyncMethod = false
        val result = try {
            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) initiated.")
            // IGNORED means the sync slot for this mode could not be taken, and no network work
            // starts.
            if (!trySetSyncMethod(fetchMode)) {
                SyncResult.IGNORED.apply {
                    trace.putAttribute("SYNC_RESULT", name)
                }
            } else {
                ownsSyncMethod = true
                idTokenProvider.getIdToken()
                // This child is not awaited here. It runs alongside the timed sync below, and its
                // time is not counted against the timeout; its failure is logged and fails no sync.
                launch(Dispatchers.IO) {
                    try {
                        syncRemote(fetchMode)
                    } catch (e: Exception) {
                        JPLog.logException(crashlytics, logTag, e)
                    }
                }
                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "syncData($fetchMode, $tag) got Firebase ID token... and deleted expired data."
                )
                withContext(Dispatchers.IO) {
                    syncWithTimeout(fetchMode, tag, trace)
                }
            }
        } catch (e: CancellationException) {
            SyncResult.TIMEOUT.apply {
                trace.putAttribute("SYNC_RESULT", name)
                JPLog.logException(crashlytics, logTag, e.fillInStackTrace())
            }
        } catch (e: FirebaseNetworkException) {
            SyncResult.NO_NET.apply {
                trace.putAttribute("SYNC_RESULT", name)
                JPLog.logException(crashlytics, logTag, e.fillInStackTrace())
            }
        } catch (e: Exception) {
            SyncResult.GENERAL_ERROR.apply {
                trace.putAttribute("SYNC_RESULT", name)
                JPLog.logException(crashlytics, logTag, e.fillInStackTrace())
            }
        } finally {
            trace.stop()
            if (ownsSyncMethod) releaseSyncMethod(fetchMode)
        }
        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) done result: $result.")
        continuation.resumeWith(Result.success(result))
    }

    /**
     * Syncs within the fetch mode's timeout.
     */
    private suspend fun syncWithTimeout(
        fetchMode: FetchMode,
        tag: String,
        trace: Trace
    ): SyncResult {
        // The limit comes from the mode. Everything in the block, including the Main-thread
        // callback, counts toward it.
        return withTimeout(fetchMode.timeoutMillis()) {
            syncMenuAndArticles(fetchMode, tag, trace)
        }
    }

    private suspend fun syncMenuAndArticles(
        fetchMode: FetchMode,
        tag: String,
        trace: Trace
    ): SyncResult {
        // OFFLINE never runs the launch job. launchCacheFlush starts the flush in its own scope with no
        // parent, so the coroutineScope does not wait for it before the menu sync begins.
        if (fetchMode != FetchMode.OFFLINE && NetworkConnectivityMonitor.isConnected()) {
            coroutineScope {
                launchCacheFlush()
            }
        }
        JPLog.logDebug(
            "SYNC_DEBUG_LOG",
            "syncData($fetchMode, $tag) syncMenuWithFallback($fetchMode) initiating."
        )
        syncMenuWithFallback(fetchMode)
        val (servicePages, articleListTemplates, articleTemplate) = fetchServicePagesAndTemplates(
            fetchMode
        )
        servicePages.forEach { servicePage ->
            servicePageCache.put(ArticleMapper.identify(servicePage), servicePage)
        }
        articleListTemplates.forEach { articleListTemplate ->
            listTemplateCache.put(ArticleMapper.identify(articleListTemplate), articleListTemplate)
        }
        // The template state and paywall plans are published before the article sync, so they are
        // updated even if that later step fails.
        articleTemplateState.update { articleTemplate }
        val availablePaywallPlans = fetchAvailablePaywallPlans(fetchMode)
        availablePaywallPlansFlow.value = availablePaywallPlans
        JPLog.logDebug(
            "SYNC_DEBUG_LOG",
            "syncData($fetchMode, $tag) syncCommonArticlesWithFallback($fetchMode) initiating."
        )
        val result = withContext(Dispatchers.IO) {
            syncCommonArticlesWithFallback(fetchMode)
        }
        // The callback runs on the Main dispatcher with the same result that is returned.
        withContext(Dispatchers.Main) {
            finishSync(trace, result, fetchMode, tag)
        }
        return result
    }

    companion object {
        private const val DOCUMENTS = "documents"
        private const val MENU = "menu"
        private const val ARTICLE_TEMPLATE = "articleTemplate"
        private const val LIST_TEMPLATES = "documents/listTemplate"
        private const val SERVICE_PAGES = "documents/servicePage"
        private const val PAYWALL_PLANS = "documents/paywallPlan"
        private const val ARTICLES = "articles"
    }
}
