/*
 * Loads an article in a chosen fetch mode and exposes each stage through a state flow read as
 * uiState. For offline modes a detached job then refetches online. It replaces the shown article
 * only while that article is still the current one and the online copy is newer. Slow refetches go
 * to the caller's block instead of being applied.
 */
package app.article.viewmodel

import androidx.lifecycle.viewModelScope
import app.analytics.AnalyticsTracker.ArticleEntityRef
import app.analytics.ResultState
import app.analytics.getClassSimpleName
import app.analytics.extractContentArticleId
import app.auth.AuthManager
import base.BaseViewModel
import app.sync.ArticleRepository
import app.sync.FetchMode
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dagger.hilt.android.lifecycle.HiltViewModel
import dk.jp.android.entities.capi.template.ArticleTemplate
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue

@HiltViewModel
internal class ArticleViewModel @Inject constructor(
    authManager: AuthManager,
    private var dataRepository: ArticleRepository,
) : BaseViewModel(authManager) {

    /**
     * Limit used by publishArticle: a refetch taking at most this long is shown at once, so 1.5 s
     * is applied directly while 3 s goes through block.
     */
    private val timeout = 2.0.seconds // default: 2 sec
    val uiState: StateFlow<ArticleViewModelResult>
        get() = stateFlow

    /**
     * Starts as LOADING with no article; fetchArticle and publishArticle replace its value.
     */
    val stateFlow = MutableStateFlow(ArticleViewModelResult(ResultState.LOADING))

    private var articleId: String? = null
    fun getArticleId(): String? = this.articleId?.extractContentArticleId()
    /**
     * Throws if the template flow holds null or a value that is not an ArticleTemplate.
     */
    fun getTemplate(): ArticleTemplate = dataRepository.getTemplateFlow().value as ArticleTemplate

    private var entityRef: ArticleEntityRef? = null
    fun getEntityRef(): ArticleEntityRef? = this.entityRef

    /**
     * False while a fetch is loading, since fetchArticle first publishes a state without an
     * article, and false after a failed fetch.
     */
    fun hasArticle(): Boolean = this.stateFlow.value.article != null

    fun refresh() {
        viewModelScope.launch(Dispatchers.Default) {
            coroutineScope {
                authManager.refresh()
            }
        }
    }

    fun bindActivity(neededActivityFunctionsReference: WeakReference<*>) {
        viewModelScope.launch(Dispatchers.Main) {
            authManager.bindActivity(
                neededActivityFunctionsReference
            )
        }
    }

    suspend fun fetchArticle(
        articleId: String,
        entityRef: ArticleEntityRef? = null,
        mode: FetchMode = FetchMode.OFFLINE_WITH_FALLBACK,
        shouldTrack: Boolean = true,
        block: suspend (() -> Unit) -> Unit = {}
    ) = coroutineScope {
        // The caller stays suspended until the Main-thread job below resumes it, that is until the
        // first result is published and the entity ref stored; the online refetch is not awaited.
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                setArticleId(articleId)
                stateFlow.value = ArticleViewModelResult(ResultState.LOADING)
                val article = dataRepository.getArticle(
                    articleId,
                    mode
                )

                // check if article is not null
                stateFlow.value = ArticleViewModelResult.fromArticle(article, shouldTrack)

                // check if article is offline and if it has been changed, and then fetch again & update ui
                if (mode == FetchMode.OFFLINE || mode == FetchMode.OFFLINE_WITH_FALLBACK) {
                    // A scope with an empty context is a child of neither viewModelScope nor this
                    // coroutineScope, so the refetch outlives the fetchArticle call and is not
                    // cancelled with them.
                    CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.IO) {
                        publishArticle(articleId, block)
                    }
                }

                // Set only after the first result, so getEntityRef still returns the previous ref
                // while loading.
                setEntityRef(entityRef)
                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation {
                // Logs the cause to Crashlytics only when the cancellation carries a throwable.
                it?.let {
                    JPLog.logException(
                        Firebase.crashlytics,
                        this@ArticleViewModel.getClassSimpleName(),
                        throwable = it
                    )
                }
            }
        }
    }


    private suspend fun publishArticle(articleId: String, block: suspend (() -> Unit) -> Unit) {
        measureTimedValue {
            dataRepository.getArticle(
                articleId,
                FetchMode.ONLINE
            )
        }.let { timedArticle ->
            timedArticle.value?.let { article ->
                // drop the result when another article has been opened meanwhile
                if (this.articleId != articleId) return
                // keep the shown article unless the online version is newer
                if (stateFlow.value.article?.hasArticleBeenUpdated(article.lastModified) == false) return
                // A null shown article lets the check above pass, so an online copy replaces an
                // error state; slow results are wrapped in a lambda, and block decides whether and
                // when to run it.
                if (timedArticle.duration <= timeout) stateFlow.value = ArticleViewModelResult.fromArticle(article, false)
                else block { stateFlow.value = ArticleViewModelResult.fromArticle(article, false) }
            }
        }
    }

    fun setArticleId(id: String?) = run { articleId = id }
    fun setEntityRef(entityRef: ArticleEntityRef?) = run { this.entityRef = entityRef }
}
