/*
 * Base for reading-list repositories: subclasses supply fetching, membership checks, adding,
 * removing, paging and clearing, while the shared state holds the current list. The state starts
 * as a successful empty page at offset 0, so observers see no items before any fetch.
 * toggleReadingList ties the abstract calls together: it asks whether an id is saved, removes or
 * adds it, and after a real change reloads the first page. state is public and mutable, so any
 * holder can emit into it, while stateFlow is the read-only view for observers.
 */
package app.readinglist

import app.articles2.Resource
import app.sync.FetchMode
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import app.analytics.getClassSimpleName
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

abstract class ArticleReadingListRepository {

    abstract fun isSyncEnabled(): Boolean

    abstract fun isSyncAvailable(): Boolean

    /**
     * Name of the runtime subclass, used as the tag when a cancellation is logged.
     */
    val simpleName: String = this::class.java.simpleName

    val state: MutableStateFlow<Resource<ReadingListWithOffset>> =
        MutableStateFlow(
            Resource.success(
                ReadingListWithOffset(0, null, emptyList())
            )
        )

    /**
     * Read-only view of state; only code holding state itself can emit.
     */
    val stateFlow: StateFlow<Resource<ReadingListWithOffset>>
        get() = state

    abstract suspend fun fetchReadingList(): LoadResult

    abstract suspend fun isInReadingList(id: String): LoadResult

    abstract suspend fun addToReadingList(id: String): LoadResult

    abstract suspend fun removeFromReadingList(id: String): LoadResult

    abstract suspend fun fetchReadingListPage(offset: Int, fetchMode: FetchMode)

    abstract suspend fun clearReadingList(): LoadResult?

    suspend fun toggleReadingList(id: String?): Pair<LoadResult, ReadingListAction?> = coroutineScope {
        // Bridges a coroutine launched on IO back to the caller, so every path inside must resume
        // cont exactly once or the caller waits until it is cancelled.
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                // Without an id there is nothing to toggle
                if (id == null) {
                    cont.resume(Pair(LoadResult.FAILED, null))
                    return@launch
                }
                val result = isInReadingList(id)


                // Example: IS_IN_READING_LIST leads to removeFromReadingList with action REMOVE;
                // any other check result, such as a failure, is passed through unchanged with no
                // action.
                val (res, action) =
                    when (result) {
                        LoadResult.IS_IN_READING_LIST -> {
                            Pair(removeFromReadingList(id),
                                 ReadingListAction.REMOVE)
                        }
                        LoadResult.IS_NOT_IN_READING_LIST -> {
                            Pair(addToReadingList(id),
                                 ReadingListAction.ADD)
                        }
                        else -> Pair(result,
                                     null)
                    }

                // Only a real change reloads the first page; because all launches are children of
                // coroutineScope, toggleReadingList returns only after this reload has finished as
                // well.
                if (res == LoadResult.ADDED || res == LoadResult.REMOVED) {
                    launch(Dispatchers.IO) {
                        fetchReadingListPage(offset = 0,
                                           FetchMode.ONLINE_WITH_FALLBACK)
                    }
                }
                cont.resume(Pair(res, action))
            }
            // On cancellation the cause is logged to Crashlytics under simpleName; a null cause is
            // not logged.
            cont.invokeOnCancellation {
                it?.let {
                    JPLog.logException(Firebase.crashlytics, simpleName, it)
                }
            }
        }
    }


}
