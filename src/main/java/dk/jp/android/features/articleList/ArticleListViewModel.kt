package dk.jp.android.features.articleList

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.auth.AuthManager
import base.BaseViewModel
import app.articles2.FrontpageSync
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import app.AuthConstants
import data.ArticleListDataGetter
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.supervisorScope
import sync.ArticleRepository
import app.sync.FetchMode
import app.sync.SyncResult
import util.extractSectionIdOrFallback
import util.getClassSimpleName
import util.nonBlankOrNull
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Data hub for the app
 */
class ArticleListViewModel(
    private val articleListDataGetter: ArticleListDataGetter,
    private val dataRepository: ArticleRepository,
    authManager: AuthManager,
    private val savedStateHandle: SavedStateHandle,
    private val bffService: FrontpageSync
) : BaseViewModel(authManager) {

    /**
     * Section resolver for frontpage/latest news identification.
     */
    companion object {

        /**
         * Both section names depend on use_bff_for_frontpages, so ids stored under one setting may
         * not equal frontpageId under the other.
         */
        private val frontpageSection =
            (if (AuthConstants.use_bff_for_frontpages) "frontpage" else "frontpage_free")

        private val latestNewsSection =
            (if (AuthConstants.use_bff_for_frontpages) "latestNews" else "latestnews")

        val frontpageId: String
            get() = frontpageSection

        val latestNewsId: String
            get() = latestNewsSection

        fun resolveSectionId(sectionId: String?): String {
            // A numeric id is normalised through Int, so "007" becomes "7"; anything that isn't an
            // Int gives null and falls through to the name checks.
            val numericId = sectionId?.toIntOrNull()?.toString()
            return numericId
                ?: when {
                    // Order matters: frontpage and latest-news names win over slug extraction, and
                    // an unresolvable id ends on frontpageId, so the result is never null.
                    isFrontpageSection(sectionId) -> frontpageId
                    isLatestNewsSection(sectionId) -> latestNewsId
                    else -> extractSlug(sectionId) ?: frontpageId
                }
        }

        fun extractSlug(sectionId: String?): String? =
            sectionId?.let { extractSectionIdOrFallback(it)?.nonBlankOrNull() }

        /**
         * A null section means the frontpage.
         */
        fun orDefault(sectionId: String?): String = sectionId ?: frontpageId

        fun isFrontpageSection(sectionId: String?): Boolean {
            if (sectionId == null) return false
            if (sectionId == frontpageId) return true
            // These checks ignore case, so "Frontpage_Free_x" also counts as the frontpage.
            if (sectionId.startsWith("frontpage_free", ignoreCase = true)) return true
            if (sectionId.contains("/template/frontpage/free", ignoreCase = true)) return true
            return false
        }

        fun isLatestNewsSection(sectionId: String?): Boolean {
            if (sectionId == null) return false
            if (sectionId == latestNewsId) return true
            if (sectionId.startsWith("latestnews", ignoreCase = true)) return true
            // Any id containing "latestnews" in any case counts as latest news.
            if (sectionId.contains("latestnews", ignoreCase = true)) return true
            return false
        }
    }

    /**
     * Fetches from the BFF service.
     */
    private suspend fun fetchBffFrontpage() = coroutineScope {
        // This bridges a viewModelScope job into the caller's suspension; a cancellation with a
        // cause is reported to Crashlytics.
        suspendCancellableCoroutine { cont ->
            viewModelScope.launch(Dispatchers.Default) {
                val result = bffService.fetchFrontpage()
                cont.resume(result)
            }
            cont.invokeOnCancellation { exception ->
                if (exception != null) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        getClassSimpleName(this@ArticleListViewModel),
                        exception.fillInStackTrace()
                    )
                }
            }
        }
    }

    private suspend fun fetchBffById(id: Int) = coroutineScope {
        suspendCancellableCoroutine { cont ->
            viewModelScope.launch(Dispatchers.Default) {
                val result = bffService.fetchById(id)
                cont.resume(result)
            }
            cont.invokeOnCancellation { exception ->
                if (exception != null) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        getClassSimpleName(this@ArticleListViewModel),
                        exception.fillInStackTrace()
                    )
                }
            }
        }
    }

    val dataFlow get() = dataRepository.dataFlow()

    val articleListState get() = articleListDataGetter.articleListFlow()

    private var letsGetContentJob: Job? = null

    private var templateIdJob: Job? = null

    // if its false it will get the current choosed template content
    private val letsGetContent = AtomicBoolean(true)

    private val templateId = AtomicReference<String?>(null)

    fun getSavedState(key: String): Any? = savedStateHandle.get<Any>(key)

    internal fun hasGiftAccess(): Boolean = authManager.userAccessFlow().value.hasGiftAccess

    private suspend fun refreshContent(syncType: FetchMode): SyncResult = supervisorScope {
        suspendCancellableCoroutine { cont ->
            viewModelScope.launch(Dispatchers.Default) {
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshContent($syncType) initiating.")

                // Don't trigger the background token refresh when offline.
                if (NetworkConnectivityMonitor.isConnected && syncType != FetchMode.OFFLINE) {
                    // The token refresh runs in its own scope and is not awaited, so the sync
                    // below never waits on it, and cancelling the view model does not cancel it.
                    CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
                        authManager.refreshToken()
                    }
                }

                // Read once so the log line and syncData use the same value even if loadContent
                // changes it meanwhile.
                val templateId = templateId.get()

                JPLog.logDebug(
                    "SYNC_DEBUG_LOG",
                    "refreshContent($syncType) before syncData($syncType, $templateId)."
                )
                val result = dataRepository.syncData(syncType, templateId)

                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshContent($syncType) result: $result.")
                cont.resume(result)
            }

            cont.invokeOnCancellation { exception ->
                if (exception != null) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        getClassSimpleName(this@ArticleListViewModel),
                        exception.fillInStackTrace()
                    )
                }
            }
        }
    }

    suspend fun loadContent(sectionId: String? = null, forceFetch: Boolean = false): Boolean = supervisorScope {
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                val currentTemplateId = templateId.get()
                // getAndSet lets exactly one caller start a sync; the flag is set back to true
                // only after syncContent finishes, so callers in between take the else branch.
                if (letsGetContent.getAndSet(false)) {//not in progress, resolve it now
                    letsGetContentJob?.cancel(CancellationException("letsGetContentCoroutineCancelJob, letsGetContent is true, getContent($sectionId, $forceFetch)"))
                    letsGetContentJob = supervisorScope {
                        viewModelScope.launch(Dispatchers.Main) {
                            val result = articleListDataGetter.syncContent(sectionId)

                            //all done, allow new round!
                            letsGetContent.set(true)

                            cont.resume(result)
                        }
                    }
                } else {

                    // While a sync is running, it is restarted only when forced or when the
                    // requested section differs from the stored templateId; otherwise the call is
                    // dropped.
                    if (forceFetch || (currentTemplateId != sectionId)) {//is in progress, force will cancel current running one, also if its different template id it will cancel current
                        letsGetContentJob?.cancel(CancellationException("letsGetContentCoroutineCancelJob, force=$forceFetch, $currentTemplateId != $sectionId"))
                        templateIdJob?.cancel(CancellationException("setTemplateIdCoroutineCancelJob, force=$forceFetch, $currentTemplateId != $sectionId"))

                        templateIdJob = supervisorScope {
                            viewModelScope.launch(Dispatchers.Main) {
                                //setup new round
                                letsGetContent.set(true)
                                templateId.set(sectionId)

                                //call it again
                                val result = loadContent(sectionId)

                                cont.resume(result)
                            }
                        }
                    } else {//not force and current template id is same, so just skip it!
                        // False tells the caller that no load ran because the same section is
                        // already loading.
                        cont.resume(false)
                    }

                }

                cont.invokeOnCancellation { exception ->
                    if (exception != null) {
                        JPLog.logException(
                            Firebase.crashlytics,
                            getClassSimpleName(this@ArticleListViewModel),
                            exception.fillInStackTrace()
                        )
                    }
                }
            }
        }
    }

    internal fun updateMissingDataFlag() {
        // The flag is true whenever a contentMap exists and false when it is null.
        articleListState.value.contentMap?.let {
            savedStateHandle.set("POSSIBLE_MISSING_DATA", true)
        } ?: savedStateHandle.set("POSSIBLE_MISSING_DATA", false)
    }
}
