/*
 * Holds the article screen's load state in a mutable flow that the loader and sync tasks write and
 * the UI reads through state. setArticleDataWithSyncMethod suspends until ArticleDataLoader emits
 * the first result and resumes it. If the load is cancelled, the cause is logged. Login and
 * access-rights refresh are launched on viewModelScope and delegated to the auth manager.
 */
package dk.jp.android.features.articleView

import androidx.lifecycle.viewModelScope
import auth.AuthManager
import auth.AuthBrowserHost as NeededActivityFunctions
import base.BaseViewModel
import common.ArticleIds
import common.ArticleLoad
import common.LoadStatus
import data.ArticleRepository
import data.FetchSource
import dk.jp.android.entities.capi.template.ArticleTemplate
import java.lang.ref.WeakReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import om.a1_2
import om.n2_2
import ui.MutableValue

class ArticleViewModel(authManager: AuthManager, dataRepository: ArticleRepository) : BaseViewModel(authManager) {
    /**
     * The state starts at LOADING, so observers see that status before any fetch has run.
     */
    internal val stateFlow = MutableStateFlow(MutableValue(LoadStatus.LOADING))
    internal var dataRepository = dataRepository
    val state: StateFlow<MutableValue> = stateFlow
    private var articleId: String? = null
    /**
     * ArticleSyncTask passes online fetches slower than these two seconds to the sync callback
     * instead of emitting them directly.
     */
    internal val timeout: Duration = 2.0.toDuration(DurationUnit.SECONDS)
    var pendingCallback: ArticleLoad.Callback? = null

    fun getArticleId(): String? = articleId?.let { ArticleIds.format(it) }

    /**
     * The cast throws if the flow holds null or another type.
     */
    val articleTemplate
        get() = dataRepository.articleTemplateFlow.value as ArticleTemplate

    /**
     * Reports an error whenever the current state holds no article, whatever its status.
     */
    fun hasError() = stateFlow.value.article == null

    fun refreshAccessRights() {
        viewModelScope.launch(a1_2.a()) {
            n2_2.c {
                RefreshAccessRightsTask(this@ArticleViewModel).run()
            }
        }
    }

    fun requestLogin(neededActivityFunctionsReference: WeakReference<NeededActivityFunctions>) {
        viewModelScope.launch(a1_2.c()) {
            authManager.requestLogin(neededActivityFunctionsReference)
        }
    }

    suspend fun setArticleDataWithSyncMethod(
        articleId: String,
        callback: ArticleLoad.Callback? = null,
        source: FetchSource = FetchSource.OFFLINE_WITH_FALLBACK,
        updateState: Boolean = true,
        sync: suspend (() -> Unit) -> Unit = {}
    ) {
        coroutineScope {
            // The load suspends here until the loader calls resume, and coroutineScope also waits
            // for the launched loader to finish.
            suspendCancellableCoroutine<Unit> {
                launch(a1_2.c()) {
                    ArticleDataLoader(this@ArticleViewModel, articleId, source, callback, it, updateState, sync).run()
                }
                // The handler receives the cancellation cause, which may be null.
                it.invokeOnCancellation(ArticleLoadErrorLogger(this@ArticleViewModel))
            }
        }
    }

    fun setArticleId(id: String?) {
        articleId = id
    }
}
