/*
 * Loads one article into the view model's state flow and then releases the caller suspended in
 * setArticleDataWithSyncMethod. It emits LOADING, fetches from the repository, emits the result,
 * stores the callback in pendingCallback and resumes the continuation, in that order. For the two
 * offline sources it also launches an ArticleSyncTask that fetches the online copy and passes the
 * sync function through.
 */
package dk.jp.android.features.articleView

import common.ArticleLoad
import common.LoadStatus
import data.FetchSource
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.a1_2
import ui.MutableValue

internal class ArticleDataLoader(
    private val model: ArticleViewModel,
    private val articleId: String,
    private val source: FetchSource,
    private val callback: ArticleLoad.Callback?,
    private val cont: CancellableContinuation<Unit>,
    private val updateState: Boolean,
    private val sync: suspend (() -> Unit) -> Unit
) {
    suspend fun run() {
        model.run {
            setArticleId(articleId)
            // Only the offline sources go on to the background sync; every other source returns
            // from inside the fetch block.
            if (source == FetchSource.OFFLINE || source == FetchSource.OFFLINE_WITH_FALLBACK) {
                stateFlow.emit(MutableValue(LoadStatus.LOADING))
                dataRepository.getArticle(articleId, source).apply {
                    stateFlow.emit(MutableValue.fromArticle(this, updateState))
                }
            } else {
                stateFlow.emit(MutableValue(LoadStatus.LOADING))
                dataRepository.getArticle(articleId, source).apply {
                    stateFlow.emit(MutableValue.fromArticle(this, updateState))
                    // The callback is stored before resuming, so the woken caller already finds it
                    // on the model.
                    pendingCallback = callback
                    cont.resume(Unit)
                    return
                }
            }

            // Offline data was shown; fetch the online version in the background
            CoroutineScope(EmptyCoroutineContext).launch(a1_2.b()) {
                ArticleSyncTask(model, articleId, sync).run()
            }
            pendingCallback = callback
            cont.resume(Unit)
        }
    }
}
