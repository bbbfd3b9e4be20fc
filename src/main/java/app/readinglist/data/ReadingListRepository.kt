/*
 * Keeps a reading list in the private "reading_list" SharedPreferences. Each entry is keyed by the
 * id that extractArticleOrAnyId(true) gives and holds the time it was added, in milliseconds, as
 * text. Membership, add, remove, clear and emptiness checks read or commit those preferences
 * directly. Page fetches emit a loading state, then a result built by loading the stored ids
 * through ArticleRepository and pairing each article with its stored time.
 */
package app.readinglist.data

import android.content.Context
import android.content.SharedPreferences
import app.analytics.extractArticleOrAnyId
import app.articles2.Resource
import app.readinglist.ArticleReadingListRepository
import app.readinglist.LoadResult
import app.sync.ArticleRepository
import app.sync.FetchMode
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.bff.readingList.ReadingListItem
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class DataReadingListRepository(private val dataRepository: ArticleRepository) : ArticleReadingListRepository() {

    private val context get() = JpApplication.appContext

    /**
     * Starts a first fetch in the application scope, so state gets a loading value and a result
     * value without any caller asking; the getStoredItems result here is discarded.
     */
    init {
        getStoredItems()
        JpApplication.appScope.launch(Dispatchers.Default) {
            fetchReadingListPage(0, FetchMode.ONLINE_WITH_FALLBACK)
        }
    }

    override suspend fun isInReadingList(articleId: String): LoadResult =
        if (getStoredItems().keys.map { it.extractArticleOrAnyId(true) }.contains(articleId.extractArticleOrAnyId(true))) {
            LoadResult.IS_IN_READING_LIST
        } else {
            LoadResult.IS_NOT_IN_READING_LIST
        }

    override suspend fun addToReadingList(articleId: String): LoadResult = coroutineScope {
        // Adding an id that is already present overwrites its time; a false commit maps to FAILED.
        if (preferences.edit().putString(articleId.extractArticleOrAnyId(true), System.currentTimeMillis().toString()).commit()) {
            LoadResult.ADDED
        } else {
            LoadResult.FAILED
        }
    }

    override suspend fun removeFromReadingList(articleId: String): LoadResult = coroutineScope {
        // Fall back to a stored key whose extracted id matches the requested one
        val key = if (preferences.contains(articleId)) articleId else
            preferences.all.keys.firstOrNull {it.extractArticleOrAnyId(true) == articleId.extractArticleOrAnyId(true)}

        if (preferences.edit().remove(key).commit()) {
            LoadResult.REMOVED
        } else {
            LoadResult.FAILED
        }
    }

    override suspend fun fetchReadingList(): LoadResult =
        if (getStoredItems().keys.isEmpty()) LoadResult.IS_EMPTY else LoadResult.IS_NOT_EMPTY

    override fun isSyncAvailable(): Boolean = false

    override suspend fun clearReadingList(): LoadResult = coroutineScope {
        // Clears every stored item.
        if (preferences.edit().clear().commit()) LoadResult.CLEARED else LoadResult.FAILED
    }

    // Emits a loading state, then the fetched result; suspends until the result has been emitted.
    override suspend fun fetchReadingListPage(offset: Int, fetchMode: FetchMode) {
        coroutineScope {
            // Suspends until the innermost launch has emitted the result and resumed it; offset is
            // never read, so every call loads the whole list.
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Default) {
                    state.emit(Resource.loading(null))

                    launch(Dispatchers.IO) {
                        val result = fetchReadingList(fetchMode)

                        launch(Dispatchers.Default) {
                            state.emit(result)
                            continuation.resume(Unit)
                        }
                    }
                }
                // Logs only when the cancellation carries a cause.
                continuation.invokeOnCancellation { e ->
                    if (e != null) {
                        JPLog.logException(Firebase.crashlytics, simpleName, e)
                    }
                }
            }
        }
    }

    suspend fun fetchReadingList(fetchMode: FetchMode): Resource<ReadingListWithOffset> = coroutineScope {
        val localReadingList = getItems()

        try {
            val newItems = withContext(coroutineContext) {
                // The set removes duplicate ids before the article lookup.
                localReadingList.map { it.first }.toSet()
                    .let {
                        dataRepository.getArticlesByIds(it, fetchMode)
                    }.map { article ->
                        localReadingList.firstOrNull { it.first == article.id }?.let {
                            ReadingListItem(article, it.second)
                        }
                    }
            }.filterNotNull()

            Resource.success(ReadingListWithOffset(0, null, newItems))

        } catch (ex: Exception) {
            JPLog.logException(Firebase.crashlytics, simpleName, ex)
            Resource.error(ex)
        }
    }

    override fun isSyncEnabled(): Boolean = true

    /**
     * Keeps only entries whose extracted id parses as Int and whose value parses as Long; a key
     * extracting to "42" with value "1000" gives (42, 1000), and a non-numeric value is skipped.
     */
    private fun getItems(): List<Pair<Int, Long>> {
        val localReadingList: MutableList<Pair<Int, Long>> = mutableListOf()

        return getStoredItems().mapNotNullTo(localReadingList) { entry ->
            entry.key.extractArticleOrAnyId(true)?.toIntOrNull()?.let { id ->
                entry.value.toLongOrNull()?.let { id to it }
            }
        }
    }

    private fun getStoredItems() = preferences.all.mapValues { it.value.toString() }

    /**
     * Looked up again on every access rather than held in a field.
     */
    private val preferences: SharedPreferences get() = context.getSharedPreferences("reading_list", Context.MODE_PRIVATE)
}
