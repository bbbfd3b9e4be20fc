/*
 * Each operation checks, in order, connectivity (all but the page fetch), reading-list access and
 * the access token, then calls BffService, turning a failed check into a LoadResult. Every suspend
 * method wraps its work in suspendCancellableCoroutine inside coroutineScope and launches the work
 * on Dispatchers.IO, which resumes the continuation on each path. The page fetch returns nothing
 * to its caller and publishes its outcome into the inherited state flow instead. When the waiting
 * coroutine is cancelled with a cause, that cause is logged to Crashlytics.
 */
package app.readinglist.bff

import app.articles2.BffService
import app.articles2.Resource
import app.auth.AuthManager
import app.readinglist.ArticleReadingListRepository
import app.readinglist.LoadResult
import app.sync.FetchMode
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BffReadingListRepository (
    val authManager: AuthManager,
    private val bffService: BffService,
) : ArticleReadingListRepository() {
    init {
        // Initial fetch of the reading list state
        JpApplication.appScope.launch(Dispatchers.Main) {
            // Runs once per instance at construction, with offset 0 and ONLINE_WITH_FALLBACK, so the
            // reading list flow is filled before any caller asks for it.
            fetchReadingListPage(0, FetchMode.ONLINE_WITH_FALLBACK)
        }
    }

    /**
     * The order of the checks decides which result the caller sees: offline always wins, so an
     * offline user without access gets MISSING_INTERNET_CONNECTION, not UNAUTHORIZED.
     */
    override suspend fun addToReadingList(id: String): LoadResult = coroutineScope { suspendCancellableCoroutine { cont ->
        launch(Dispatchers.IO) {
            if (!NetworkConnectivityMonitor.isConnected()) {
                cont.resume(LoadResult.MISSING_INTERNET_CONNECTION)
                // Every resume is followed by return@launch because resuming a
                // CancellableContinuation a second time throws IllegalStateException.
                return@launch
            }
            if(!isSyncEnabled()) {
                cont.resume(LoadResult.UNAUTHORIZED)
                return@launch
            }

            // A non-numeric id such as "abc" gives null from toIntOrNull, so the call ends as
            // FAILED before any token is fetched or the network is used.
            val articleId = id.toIntOrNull() ?: run {
                cont.resume(LoadResult.FAILED)
                return@launch
            }

            // Here a missing token maps to FAILED, while isInReadingList and fetchReadingList map
            // the same case to UNAUTHORIZED.
            val token = authManager.getAccessToken() ?: run {
                cont.resume(LoadResult.FAILED)

                return@launch
            }

            cont.resume(bffService.addToReadingList(token, articleId))
        }

        // Logging happens only for a non-null cause; the LoadResult paths never reach this
        // handler.
        cont.invokeOnCancellation { cause: Throwable? ->
            if (cause != null) {
                JPLog.logException(Firebase.crashlytics , simpleName, cause)
            }
        }
    } }

    /**
     * Follows the same check order as addToReadingList but has no id to parse.
     */
    override suspend fun clearReadingList(): LoadResult = coroutineScope { suspendCancellableCoroutine { cont ->
        launch(Dispatchers.IO) {
            if (!NetworkConnectivityMonitor.isConnected()) {
                cont.resume(LoadResult.MISSING_INTERNET_CONNECTION)
                return@launch
            }
            if(!isSyncEnabled()) {
                cont.resume(LoadResult.UNAUTHORIZED)
                return@launch
            }

            val token = authManager.getAccessToken() ?: run {
                cont.resume(LoadResult.FAILED)

                return@launch
            }

            cont.resume(bffService.clearReadingList(token))
        }

        cont.invokeOnCancellation { cause: Throwable? ->
            if (cause != null) {
                JPLog.logException(Firebase.crashlytics , simpleName, cause)
            }
        }
    } }

    /**
     * This implementation reports sync as available unconditionally; whether the user may use it
     * is left to isSyncEnabled.
     */
    override fun isSyncAvailable() = true

    /**
     * Reads the current value of the access flow at call time, so each operation sees a snapshot
     * taken when its check runs.
     */
    override fun isSyncEnabled(): Boolean = authManager.getUserAccessDataFlow().value.hasReadingListAccess

    override suspend fun isInReadingList(id: String): LoadResult = coroutineScope { suspendCancellableCoroutine { cont ->
        launch(Dispatchers.IO) {
            if (!NetworkConnectivityMonitor.isConnected()) {
                cont.resume(LoadResult.MISSING_INTERNET_CONNECTION)
                return@launch
            }

            if(!isSyncEnabled()) {
                cont.resume(LoadResult.UNAUTHORIZED)
                return@launch
            }

            val articleId = id.toIntOrNull() ?: run {
                cont.resume(LoadResult.FAILED)

                return@launch
            }

            // A missing token maps to UNAUTHORIZED, unlike the add and remove paths.
            val token = authManager.getAccessToken() ?: run {
                cont.resume(LoadResult.UNAUTHORIZED)

                return@launch
            }

            cont.resume(bffService.loadReadingListStatus(token, articleId))
        }

        cont.invokeOnCancellation { cause: Throwable? ->
            if (cause != null) {
                JPLog.logException(Firebase.crashlytics , simpleName, cause)
            }
        }
    } }

    override suspend fun fetchReadingList(): LoadResult = coroutineScope { suspendCancellableCoroutine { cont ->
        launch(Dispatchers.IO) {
            if (!NetworkConnectivityMonitor.isConnected()) {
                cont.resume(LoadResult.MISSING_INTERNET_CONNECTION)
                return@launch
            }
            if(!isSyncEnabled()) {
                cont.resume(LoadResult.UNAUTHORIZED)
                return@launch
            }

            val token = authManager.getAccessToken() ?: run {
                cont.resume(LoadResult.UNAUTHORIZED)

                return@launch
            }

            // result is true for an empty first page, false when it has items, and null when the
            // value or its item list is null or the call throws.
            val result = try {
                // Offset 0 means only the first page is inspected, which is enough to tell empty
                // from not empty.
                bffService.fetchReadingList(token, 0).value?.readingListItems?.isEmpty()
            } catch (e: Exception) {
                JPLog.logException(Firebase.crashlytics, simpleName, e, "")
                null
            }

            cont.resume(
                when {
                    // For example, a page with three items gives false and maps to IS_NOT_EMPTY,
                    // and a thrown exception gives null and maps to FAILED.
                    result == true -> LoadResult.IS_EMPTY
                    result == false -> LoadResult.IS_NOT_EMPTY
                    else -> LoadResult.FAILED
                }
            )
        }

        cont.invokeOnCancellation { cause: Throwable? ->
            if (cause != null) {
                JPLog.logException(Firebase.crashlytics , simpleName, cause)
            }
        }
    } }

    /**
     * Mirrors addToReadingList: a bad id or a missing token gives FAILED, and the service call
     * supplies every other result.
     */
    override suspend fun removeFromReadingList(id: String): LoadResult = coroutineScope { suspendCancellableCoroutine { cont ->
        launch(Dispatchers.IO) {
            if (!NetworkConnectivityMonitor.isConnected()) {
                cont.resume(LoadResult.MISSING_INTERNET_CONNECTION)
                return@launch
            }
            if(!isSyncEnabled()) {
                cont.resume(LoadResult.UNAUTHORIZED)
                return@launch
            }

            val articleId = id.toIntOrNull() ?: run {
                cont.resume(LoadResult.FAILED)
                return@launch
            }

            val token = authManager.getAccessToken() ?: run {
                cont.resume(LoadResult.FAILED)

                return@launch
            }

            cont.resume(bffService.removeFromReadingList(token, articleId))
        }

        cont.invokeOnCancellation { cause: Throwable? ->
            if (cause != null) {
                JPLog.logException(Firebase.crashlytics , simpleName, cause)
            }
        }
    } }

    /**
     * Unlike the other operations this has no connectivity check, and mode is passed through to
     * the service; without access or a token it returns without emitting, so state keeps its
     * previous value.
     */
    override suspend fun fetchReadingListPage(offset: Int, mode: FetchMode): Unit = coroutineScope { suspendCancellableCoroutine { cont ->
        launch(Dispatchers.IO) {
            if(!isSyncEnabled()) {
                cont.resume(Unit)
                return@launch
            }
            val token = authManager.getAccessToken() ?: run {
                cont.resume(Unit)

                return@launch
            }

            val result = try {
                val syncResult = bffService.syncReadingListPage(token, offset, mode)

                val readingList = syncResult.value
                // If the sync gives neither a value nor an error, a NullPointerException carrying
                // the status is created, so exception is non-null whenever readingList is null and
                // the !! below cannot fail.
                val exception = syncResult.error ?: if (readingList == null) NullPointerException("readingList is null, syncResult: ${syncResult.status}").fillInStackTrace() else null

                readingList?.let { Resource.success(it) }
                    ?: Resource.error(
                        exception!!
                    )
            } catch (e: Exception) {
                // Any exception from the service becomes an error Resource, so a value is emitted
                // on every path past the token check.
                Resource.error(e)
            }

            // The emit runs before the resume, so when fetchReadingListPage returns, state already
            // holds the new page or error.
            state.emit(result)

            cont.resume(Unit)
        }

        cont.invokeOnCancellation { cause: Throwable? ->
            if (cause != null) {
                JPLog.logException(Firebase.crashlytics , simpleName, cause)
            }
        }
    } }

}
