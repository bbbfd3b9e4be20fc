/*
 * Resolves section ids into template ids, runs repository syncs and per-section content loads, and
 * fetches gift data and show episode lists. Each suspend method hands its work to a coroutine
 * launched in viewModelScope and waits for it through suspendCancellableCoroutine, logging a
 * cancellation cause to Crashlytics. loadContent lets one load run at a time through the
 * letsGetContent flag and the templateId reference: the caller that claims the flag starts the
 * load, and later callers either skip or cancel it and start again. refreshContent reads the
 * templateId last set by loadContent and passes it to the repository sync.
 */
package dk.jp.android.features.articleList

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.auth.AuthManager
import base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.spreaker.showEpisodes.SpreakerShowEpisodes
import javax.inject.Inject
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import app.network.HttpClientProvider
import app.serialization.SerializationInterface
import app.articles2.BffService
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import app.AuthConstants
import app.functional.ArticleListDataGetter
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
import kotlinx.coroutines.withContext
import app.sync.ArticleRepository
import app.sync.FetchMode
import app.sync.SyncResult
import app.analytics.extractSectionIdOrFallback
import app.analytics.getClassSimpleName
import app.analytics.getDefaultPreferences
import app.analytics.nonBlankOrNull
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Data hub for the app
 */
@HiltViewModel
class ArticleListViewModel @Inject constructor(
    private val articleListDataGetter: ArticleListDataGetter,
    private val dataRepository: ArticleRepository,
    authManager: AuthManager,
    private val savedStateHandle: SavedStateHandle,
    private val bffService: BffService,
    private val serializationInterface: SerializationInterface,
) : BaseViewModel(authManager) {

    /**
     * Section resolver for frontpage/latest news identification.
     */
    companion object {

        /**
         * A getter, so AuthConstants.use_bff_for_frontpages is read again on each access and the
         * id follows any change to that flag.
         */
        private val frontpageSection get() =
            (if (AuthConstants.use_bff_for_frontpages) "frontpage" else "frontpage_free")

        private val latestNewsSection get() =
            (if (AuthConstants.use_bff_for_frontpages) "latestNews" else "latestnews")

        val frontpageId: String
            get() = frontpageSection

        val latestNewsId: String
            get() = latestNewsSection

        /**
         * Numeric ids win first, then front page and latest news matches, then the slug, with the
         * front page as the last fallback; null ends there too, since every check rejects it.
         */
        fun resolveSectionId(sectionId: String?): String {
            // Round-trips through Int so numeric forms are normalised, e.g. "007" gives "7" and
            // "-5" stays "-5"; a value too large for Int gives null and goes on to the name
            // checks.
            val numericId = sectionId?.toIntOrNull()?.toString()
            return numericId
                ?: when {
                    isFrontpageSection(sectionId) -> frontpageId
                    isLatestNewsSection(sectionId) -> latestNewsId
                    else -> extractSlug(sectionId) ?: frontpageId
                }
        }

        /**
         * Null input gives null; otherwise the extracted section id is passed through
         * nonBlankOrNull.
         */
        fun extractSlug(sectionId: String?): String? =
            sectionId?.let { it.extractSectionIdOrFallback()?.nonBlankOrNull() }

        /**
         * The section a menu item without its own URL opens: the front page.
         */
        fun defaultUrl(): String = frontpageSection

        /**
         * Template ids follow the same rules as section ids, so "007" becomes "7".
         */
        fun toTemplateId(templateId: String?): String = resolveSectionId(templateId)

        /**
         * Template ids of the latest-news list take the dated path instead of blocks.
         */
        fun isLatestNewsTemplate(templateId: String?): Boolean = isLatestNewsSection(templateId)

        /**
         * Only null falls back to the front page; an empty string is returned unchanged.
         */
        fun orDefault(sectionId: String?): String = sectionId ?: frontpageId

        /**
         * The exact match against frontpageId is case-sensitive, while the "frontpage_free" prefix
         * and the "/template/frontpage/free" path match in any case, e.g. "FRONTPAGE_FREE_X" gives
         * true.
         */
        fun isFrontpageSection(sectionId: String?): Boolean {
            if (sectionId == null) return false
            if (sectionId == frontpageId) return true
            if (sectionId.startsWith("frontpage_free", ignoreCase = true)) return true
            if (sectionId.contains("/template/frontpage/free", ignoreCase = true)) return true
            return false
        }

        /**
         * Any id containing "latestnews" in any case matches, e.g. "/section/LatestNews" gives
         * true, whichever latestNewsId is active.
         */
        fun isLatestNewsSection(sectionId: String?): Boolean {
            if (sectionId == null) return false
            if (sectionId == latestNewsId) return true
            if (sectionId.startsWith("latestnews", ignoreCase = true)) return true
            if (sectionId.contains("latestnews", ignoreCase = true)) return true
            return false
        }
    }

    /**
     * Fetches the gift statistics from the BFF service.
     */
    suspend fun fetchGiftStatistics() = coroutineScope {
        // The fetch runs in viewModelScope rather than the caller's scope, so cancelling the
        // caller does not stop it; a resume after cancellation is ignored by the continuation.
        suspendCancellableCoroutine { cont ->
            viewModelScope.launch(Dispatchers.Default) {
                val result = bffService.fetchGiftStatistics()
                cont.resume(result)
            }
            // Only a non-null cause is logged; a normal resume never calls this handler.
            cont.invokeOnCancellation { exception ->
                if (exception != null) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        this@ArticleListViewModel.getClassSimpleName(),
                        exception.fillInStackTrace()
                    )
                }
            }
        }
    }

    /**
     * Same bridge as fetchGiftStatistics: runs in viewModelScope on Default and returns whatever
     * bffService.createGift returns.
     */
    suspend fun createGift(id: Int) = coroutineScope {
        suspendCancellableCoroutine { cont ->
            viewModelScope.launch(Dispatchers.Default) {
                val result = bffService.createGift(id)
                cont.resume(result)
            }
            cont.invokeOnCancellation { exception ->
                if (exception != null) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        this@ArticleListViewModel.getClassSimpleName(),
                        exception.fillInStackTrace()
                    )
                }
            }
        }
    }

    /**
     * A getter, so each access asks the repository for its sync status again.
     */
    val dataFlow get() = dataRepository.getSyncStatus()

    /**
     * Each access calls articleListFlow(); isLoaded and updateMissingDataFlag read its current
     * value.
     */
    val articleListState get() = articleListDataGetter.articleListFlow()

    /**
     * Job of the load started by the caller that claimed letsGetContent; cancelled when a forced
     * or different-section call arrives.
     */
    private var letsGetContentJob: Job? = null

    /**
     * Job that starts a new round after a forced or different-section call; a later such call
     * cancels it.
     */
    private var templateIdJob: Job? = null

    // if its false it will get the current choosed template content
    private val letsGetContent = AtomicBoolean(true)

    /**
     * Section last passed to loadContent, null until the first call; refreshContent syncs against
     * it.
     */
    private val templateId = AtomicReference<String?>(null)

    /**
     * Returns null when the key is absent.
     */
    fun getSavedState(key: String): Any? = savedStateHandle.get<Any>(key)

    /** True once the article list holds content. */
    fun isLoaded(): Boolean = articleListState.value.data != null

    /**
     * Reads the access state's current value once, without waiting for updates.
     */
    internal fun hasGiftAccess(): Boolean = authManager.userAccessFlow().value.hasGiftAccess

    /**
     * Runs the sync on Default in viewModelScope and resumes the caller with the repository's
     * SyncResult.
     */
    private suspend fun refreshContent(syncType: FetchMode): SyncResult = supervisorScope {
        suspendCancellableCoroutine { cont ->
            viewModelScope.launch(Dispatchers.Default) {
                JPLog.logDebug("SYNC_DEBUG_LOG", "refreshContent($syncType) initiating.")

                // Don't trigger the background token refresh when offline.
                if (NetworkConnectivityMonitor.isConnected() && syncType != FetchMode.OFFLINE) {
                    // The token refresh runs in its own scope, so the sync does not wait for it
                    // and cancelling the view model does not stop it.
                    CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
                        authManager.refreshToken()
                    }
                }

                // A snapshot taken once, so a loadContent call during the sync does not change the
                // id this sync uses.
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
                        this@ArticleListViewModel.getClassSimpleName(),
                        exception.fillInStackTrace()
                    )
                }
            }
        }
    }

    /**
     * Trace: loadContent("12") claims the flag, sets templateId to "12" and resumes with the sync
     * result. A second "12" call while that runs resumes false at once. A "34" call cancels the
     * "12" load, so its caller gets false, and starts a job that resets the flag and calls
     * loadContent("34").
     */
    suspend fun loadContent(sectionId: String? = null, forceFetch: Boolean = false): Boolean = supervisorScope {
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                val currentTemplateId = templateId.get()
                // getAndSet checks and claims the flag in one step, so only one of several
                // concurrent callers starts a load.
                if (letsGetContent.getAndSet(false)) {//not in progress, resolve it now
                    letsGetContentJob?.cancel(CancellationException("letsGetContentCoroutineCancelJob, letsGetContent is true, getContent($sectionId, $forceFetch)"))
                    templateId.set(sectionId)
                    // The launch returns its Job at once, so the job can be stored and later
                    // cancelled by another caller.
                    letsGetContentJob = supervisorScope {
                        viewModelScope.launch(Dispatchers.Main) {
                            val result = articleListDataGetter.syncContent(sectionId)

                            //all done, allow new round!
                            letsGetContent.set(true)

                            cont.resume(result)
                        }
                    }
                    // A sync cancelled by a later call resumes its caller with false.
                    letsGetContentJob?.invokeOnCompletion { if (it != null && cont.isActive) cont.resume(false) }
                } else {

                    // currentTemplateId was read before the flag was claimed, so the comparison is
                    // against the section whose load is in progress.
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
                        // If a later call cancels this restart job, this caller resumes false
                        // instead of waiting forever.
                        templateIdJob?.invokeOnCompletion { if (it != null && cont.isActive) cont.resume(false) }
                    } else {//not force and current template id is same, so just skip it!
                        cont.resume(false)
                    }

                }

                // Registered after the branch has run, so a caller already resumed is never
                // logged.
                cont.invokeOnCancellation { exception ->
                    if (exception != null) {
                        JPLog.logException(
                            Firebase.crashlytics,
                            this@ArticleListViewModel.getClassSimpleName(),
                            exception.fillInStackTrace()
                        )
                    }
                }
            }
        }
    }

    /**
     * Stores true in saved state when the list holds data and false when it does not, so the value
     * survives process recreation.
     */
    internal fun updateMissingDataFlag() {
        articleListState.value.data?.let {
            savedStateHandle.set("POSSIBLE_MISSING_DATA", true)
        } ?: savedStateHandle.set("POSSIBLE_MISSING_DATA", false)
    }

    /**
     * Start-up sync. A fresh start runs the INITIAL sync; a recreated activity takes what is cached
     * and falls back to the network. The app counts as initialised afterwards.
     */
    suspend fun getInitialData(startArticleList: Boolean, isAlreadyRunning: Boolean): SyncResult {
        JPLog.logDebug("SYNC_DEBUG_LOG", "getInitialData($startArticleList, $isAlreadyRunning)")
        // A recreated activity (isAlreadyRunning) takes OFFLINE_WITH_FALLBACK, and a fresh start
        // takes INITIAL.
        val result = refreshContent(if (isAlreadyRunning) FetchMode.OFFLINE_WITH_FALLBACK else FetchMode.INITIAL)
        // apply() writes in the background, and the flag is set whatever the sync result was.
        JpApplication.appContext.getDefaultPreferences().edit().putBoolean("appHasBeenInitiated", true).apply()
        return result
    }

    /**
     * A null mode means AUTOMATIC.
     */
    suspend fun refreshData(syncMethod: FetchMode?): SyncResult =
        refreshContent(syncMethod ?: FetchMode.AUTOMATIC)

    /**
     * Never forces, so a request for the section already loading resumes false.
     */
    suspend fun loadSection(sectionUrl: String?): Boolean = loadContent(sectionUrl)

    /**
     * Downloads a show's episode list; null when the answer is missing, blank or cannot be decoded.
     */
    suspend fun getSpreakerShowEpisodes(url: HttpUrl): SpreakerShowEpisodes? = withContext(Dispatchers.IO) {
          val crashlytics = Firebase.crashlytics
          var response: Response? = null
          try {
            val request = Request.Builder().url(url).build()
            // execute() blocks the thread, hence the IO dispatcher.
            response = HttpClientProvider.client().newCall(request).execute()
            // Reads the whole body into memory as one string.
            val body = response.body?.string()
            val requestUrl: HttpUrl? = url
            val json = serializationInterface.json
            // A null or blank body returns null without logging.
            if (body != null && body.isNotBlank()) {
              try {
                // A decode failure records the URL as a custom key, logs the exception and returns
                // null.
                json.decodeFromString<SpreakerShowEpisodes>(body)
              } catch (e: Exception) {
                if (requestUrl != null && crashlytics != null) {
                  crashlytics.setCustomKey("url", requestUrl.toString())
                }
                JPLog.logException(crashlytics, "downloadClassAsync()", e, "")
                null
              }
            } else {
              null
            }
          } catch (e: Exception) {
            // Network and body-reading errors also record the URL and return null instead of
            // throwing.
            crashlytics.setCustomKey("url", url.toString())
            JPLog.logException(crashlytics, "downloadClassAsync", e.fillInStackTrace(), "")
            null
          } finally {
            // Runs on every path, including decode failures, so the body and the response are
            // always closed.
            response?.body?.closeQuietly()
            response?.closeQuietly()
          }
    }
}
