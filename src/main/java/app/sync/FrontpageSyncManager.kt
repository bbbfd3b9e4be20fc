package app.sync

import app.articles2.FrontpageSync
import app.articles2.frontpageMapSuspend
import app.auth3.SyncStep
import app.config.ConfigRefresher
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.android.entities.capi.article.Article
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume

/**
 * The back-end (BFF) repository AppModule builds: a sync loads the menu, the article template and
 * the front-page map, then the front pages' articles; a lower-priority sync during a running one is
 * IGNORED.
 */
class FrontpageSyncManager(
    private val fetchRemoteConfigData: ConfigRefresher,
    private val firebaseAuthHelper: SyncStep,
    bffService: FrontpageSync,
) : JobAdsRepository(bffService) {

    private val frontpages = ConcurrentHashMap<String, Frontpage>()
    private val templateFlow = MutableStateFlow<ArticleTemplate?>(null)

    fun getTemplateFlow(): StateFlow<ArticleTemplate?> = templateFlow

    override suspend fun syncData(fetchMode: FetchMode, templateId: String?): SyncResult {
        if (!trySetSyncMethod(fetchMode)) {
            return SyncResult.IGNORED
        }
        getSyncStatusFlow().value = fetchMode
        val trace = startSyncTrace(fetchMode)
        trace.start()
        return try {
            coroutineScope { AwaitDispatchedSync(fetchMode, tag, this@FrontpageSyncManager).run(this) }
            DelayedSyncLambda(fetchMode, tag, this, templateId ?: "", trace).run()
        } catch (e: TimeoutCancellationException) {
            JPLog.logException(crashlytics, tag, e, "syncData($fetchMode) timed out")
            SyncResult.TIMEOUT
        } finally {
            trace.stop()
            getSyncStatusFlow().value = null
            releaseSyncMethod(fetchMode)
        }
    }

    override suspend fun getFrontpage(id: String): Triple<SyncResult, Frontpage?, Throwable?> {
        frontpages[id]?.let { return Triple(SyncResult.CACHE, it, null) }
        val menu = getMenu() ?: return Triple(SyncResult.GENERAL_ERROR, null, null)
        val result = bffService.frontpageMapSuspend(menu, FetchMode.OFFLINE_WITH_FALLBACK)
        result.value?.let { frontpages.putAll(it) }
        return Triple(result.status, frontpages[id], result.error)
    }

    suspend fun updateArticleTemplate(fetchMode: FetchMode) {
        bffService.fetchStored<ArticleTemplate>("articleTemplate", fetchMode).value?.let { templateFlow.value = it }
    }

    suspend fun updateMenu(fetchMode: FetchMode) {
        bffService.fetchStored<Menu>("menu", fetchMode).value?.let { setMenu(it) }
    }

    /** The front-page map for the menu's ids, and the articles on those pages by id. */
    suspend fun syncFrontpageMap(fetchMode: FetchMode): Pair<SyncResult, Map<String, Article>?> {
        val menu = getMenu() ?: return SyncResult.GENERAL_ERROR to null
        val result = bffService.frontpageMapSuspend(menu, fetchMode)
        val pages = result.value ?: return result.status to null
        frontpages.putAll(pages)
        val ids = pages.values.flatMap { page -> page.zones.orEmpty().flatMap { it.frapiArticles.orEmpty() } }
            .mapNotNull { it.id?.toString() }.toSet()
        return result.status to bffService.fetchArticles(ids, fetchMode).value
    }

    /** Stores the front pages the last sync loaded, for the next offline start. */
    suspend fun updateArticlesFromFrontpage(fetchMode: FetchMode, tag: String) {
        if (fetchMode != FetchMode.OFFLINE) {
            bffService.syncPages(HashMap(frontpages))
        }
    }
}

/** Runs on Dispatchers.IO when a sync is dispatched; the sync itself follows in DelayedSyncLambda. */
internal fun dispatchedSyncBlock(
    fetchMode: FetchMode,
    tag: String,
    repo: JobAdsRepository,
    continuation: CancellableContinuation<Unit>,
) {
    JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) dispatched.")
    continuation.resume(Unit)
}

internal fun cancelSync(repo: JobAdsRepository) {
    repo.pendingSync.close()
}
