/*
 * Runs one frontpage sync pass and returns its SyncResult. Online, non-OFFLINE passes first start
 * closing the pending sync. Every pass then updates the template and menu, syncs the frontpage map
 * and merges the returned articles into the cache. It then starts job ads and article updates
 * without awaiting them and records the result.
 */
package app.sync

import androidx.core.content.edit
import dk.jp.android.entities.capi.article.Article
import com.google.firebase.perf.metrics.Trace
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope

/**
 * Loads the frontpage map, merges the article cache, and produces the final SyncResult. Returns
 * the SyncResult from syncFrontpageMap.
 */
internal class SyncFrontpageFlow(
    private val fetchMode: FetchMode,
    private val tag: String,
    private val repo: FrontpageSyncManager,
    private val label: String,
    private val trace: Trace,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun run(scope: CoroutineScope): SyncResult {
        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) before coroutineScope.")

        if (fetchMode != FetchMode.OFFLINE) {
            if (NetworkConnectivityMonitor.isConnected()) {
                // SyncScopeLauncher launches in a scope of its own, so its job is not a child here
                // and this block returns without awaiting the close.
                coroutineScope {
                    SyncScopeLauncher(repo).run()
                }
            }
        }

        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag), before updateArticleTemplate($fetchMode).")
        repo.updateArticleTemplate(fetchMode)

        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag), before updateMenu($fetchMode).")
        repo.updateMenu(fetchMode)

        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag), before syncFrontpageMap($fetchMode).")
        val (result, articles) = repo.syncFrontpageMap(fetchMode)

        JPLog
            .logDebug(
                "SYNC_DEBUG_LOG",
                "syncData($fetchMode, $tag), after syncFrontpageMap($fetchMode) result: $result.",
            )

        // A null articles value skips the merge, and an empty cache takes every returned article
        // at once.
        articles?.let { retrievedArticles ->
            if (repo.articleCache.isEmpty()) {
                // No need to check for newer articles if the cache is empty
                repo.articleCache.putAll(retrievedArticles)
            } else {
                // A cached entry is replaced only when isNewerThan holds: either nothing is cached
                // for the key, or the cached copy reports being updated against the new
                // lastModified. An exception on one entry is logged, and the loop goes on with the
                // next.
                retrievedArticles.forEach { (key, value) ->
                    try {
                        if (value.isNewerThan(repo.articleCache[key])) {
                            repo.articleCache[key] = value
                        }
                    } catch (e: Exception) {
                        JPLog.logException(repo.crashlytics, repo.tag, e.fillInStackTrace())
                    }
                }
            }
        }

        // Job ads load in the caller's scope, so they share its lifetime and are not awaited
        // before this method returns.
        scope.launch {
            LoadJobAdsState(fetchMode, tag, repo).run()
        }

        JPLog
            .logDebug(
                "SYNC_DEBUG_LOG",
                "syncData($fetchMode, $tag) syncArticlesFromFrontpage($fetchMode, $label) initiating.",
            )

        // A fresh scope with no parent job lets the article update outlive this call and the
        // caller's cancellation; its failures go to ArticleSyncExceptionHandler with the label.
        CoroutineScope(kotlin.coroutines.EmptyCoroutineContext).launch(
            ArticleSyncExceptionHandler(repo, fetchMode, label) + Dispatchers.IO,
        ) {
            UpdateArticlesFromFrontpage(repo, fetchMode, label).run()
        }

        trace.putAttribute("SYNC_RESULT", result.name)

        // Written on every pass, whatever the result.
        repo.sharedPreferences.edit { putBoolean("firstTimeAppIsRun", false) }

        // Caches are cleared only after an OK result from a non-OFFLINE sync.
        if (fetchMode != FetchMode.OFFLINE && result == SyncResult.OK) {
            repo.clearCaches()
        }

        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) done handling syncResult.")
        return result
    }
}

/** True when there is no cached copy or the cached copy is older than this one. */
private fun Article.isNewerThan(cached: Article?): Boolean =
    cached == null || cached.hasArticleBeenUpdated(lastModified)
