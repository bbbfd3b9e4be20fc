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

class ContentRepository {

    /**
     * 同期失敗時のエラーハンドラ
     */
    private inner class SyncErrorHandler(
        private val trace: Trace,
        private val fetchMode: FetchMode,
        private val continuation: CancellableContinuation<ArticleFetchResult>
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
            continuation.resumeWith(Result.success(ArticleFetchResult.GENERAL_ERROR))
        }
    }

    /**
     * JobをキャンセルまたはJobがキャンセルされた場合に開放処理を行う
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
     * メニューを更新する
     */
    private fun menuApplier(menu: Menu): suspend CoroutineScope.() -> Unit = {
        applyMenu(menu)
    }

    /**
     * トレースを開始し、エラーハンドラ付きで同期を起動する
     */
    private suspend fun CoroutineScope.launchSync(
        fetchMode: FetchMode,
        tag: String,
        continuation: CancellableContinuation<ArticleFetchResult>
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
        continuation: CancellableContinuation<ArticleFetchResult>
    ) {
        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) check for connection.")
        // ネットワークが必要なモードで未接続なら、同期せずに NO_NET で終了する
        if (fetchMode.requiresNetwork() && !NetworkConnectivityMonitor.isConnected()) {
            releaseSyncMethod(fetchMode)
            trace.putAttribute("SYNC_RESULT", ArticleFetchResult.NO_NET.name)
            continuation.resumeWith(Result.success(ArticleFetchResult.NO_NET))
            return
        }
        val result = try {
            JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) initiated.")
            // IGNORED means the sync slot for this mode could not be taken, and no network work
            // starts.
            if (!trySetSyncMethod(fetchMode)) {
                ArticleFetchResult.IGNORED.apply {
                    trace.putAttribute("SYNC_RESULT", name)
                }
            } else {
                idTokenProvider.fetchIdToken()
                // This child is not awaited here. It runs alongside the timed sync below, and its
                // time is not counted against the timeout.
                launch(Dispatchers.IO) {
                    syncRemoteJob(fetchMode)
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
            ArticleFetchResult.TIMEOUT.apply {
                trace.putAttribute("SYNC_RESULT", name)
                JPLog.logException(crashlytics, logTag, e.fillInStackTrace())
            }
        } catch (e: FirebaseNetworkException) {
            ArticleFetchResult.NO_NET.apply {
                trace.putAttribute("SYNC_RESULT", name)
                JPLog.logException(crashlytics, logTag, e.fillInStackTrace())
            }
        } catch (e: Exception) {
            ArticleFetchResult.GENERAL_ERROR.apply {
                trace.putAttribute("SYNC_RESULT", name)
                JPLog.logException(crashlytics, logTag, e.fillInStackTrace())
            }
        } finally {
            trace.stop()
            releaseSyncMethod(fetchMode)
        }
        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag) done result: $result.")
        continuation.resumeWith(Result.success(result))
    }

    /**
     * fetchMode ごとのタイムアウト内で同期を行う
     */
    private suspend fun syncWithTimeout(
        fetchMode: FetchMode,
        tag: String,
        trace: Trace
    ): ArticleFetchResult {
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
    ): ArticleFetchResult {
        // OFFLINE never runs the launch job. The coroutineScope waits for every child started by
        // syncLaunchJob before the menu sync begins.
        if (fetchMode != FetchMode.OFFLINE && NetworkConnectivityMonitor.isConnected()) {
            coroutineScope {
                syncLaunchJob()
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
        articleTemplateState.update(articleTemplate)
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
            onSyncFinished(trace, result, fetchMode, tag)
        }
        return result
    }
}
