package app.articles2

import androidx.annotation.WorkerThread
import app.readinglist.LoadResult
import app.readinglist.LoadResult.*
import app.sync.FetchMode
import app.sync.FetchMode.*
import app.sync.SyncResult
import dk.jp.android.entities.capi.article.Article
import dk.jp.common.JPLog
import java.net.HttpURLConnection
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import kotlin.coroutines.resume

class FrontpageSync {
  private class BatchFailureLogger(private val repository: FrontpageSync) :
      CompletionHandler {
    override fun invoke(cause: Throwable?) {
      if (cause != null) {
        JPLog.logException(
            repository.crashlytics(), repository.logLabel, cause.fillInStackTrace())
      }
    }
  }

  /**
   * Gets reading list status for a given fetch mode
   *
   * @param mode Fetch mode
   * @param id Id of article
   * @param body Request body to send
   * @return Result as defined values in [LoadResult]
   */
  private suspend fun awaitReadingListStatus(
      mode: FetchMode,
      id: Int,
      body: RequestBody
  ): LoadResult =
      coroutineScope {
        // The launch runs on IO as a child of coroutineScope, so this call returns only after the
        // fetch finishes or the scope is cancelled.
        suspendCancellableCoroutine { cont ->
          launch(Dispatchers.IO) {
            cont.resume(fetchReadingListStatus(mode, id, body))
          }
          // A null cause means a normal completion. Only real failure causes are logged.
          cont.invokeOnCancellation {
            if (it != null)
                JPLog.logException(crashlytics(), logLabel, it.fillInStackTrace())
          }
        }
      }

  @WorkerThread
  private suspend fun fetchReadingListStatus(
      mode: FetchMode,
      id: Int,
      body: RequestBody
  ): LoadResult {
    val addResult: LoadResult
    when (mode) {
      OFFLINE -> {
        val isOffline = readOfflineStatus("$id", database)
        addResult =
            when (isOffline) {
              true -> IS_IN_READING_LIST
              false -> IS_NOT_IN_READING_LIST
              null -> FAILED
            }
      }
      OFFLINE_WITH_FALLBACK -> {
        val offlineResult = fetchStatus(body, id, OFFLINE)
        addResult = if (offlineResult == FAILED) fetchStatus(body, id) else offlineResult
      }
      ONLINE_WITH_FALLBACK, AUTOMATIC -> {
        val onlineResult = fetchStatus(body, id, ONLINE)
        addResult =
            when (onlineResult) {
              // Only a missing connection or a failure falls back to the local status.
              // UNAUTHORIZED is returned as it is.
              MISSING_INTERNET_CONNECTION, FAILED -> fetchStatus(body, id, OFFLINE)
              else -> {
                /* We got a valid status */
                onlineResult
              }
            }
      }
      ONLINE, INITIAL -> {
        val addCall =
            HttpUrl.Builder()
                .scheme("https")
                .host(baseHttpUrl.host)
                .addPathSegments("readingListEntry/$id")
                .addQueryParameter("siteName", "shippingwatchcom")
                .build()
        addResult = with(fetch(addCall, Request.Builder(), RequestMethod(HttpMethod.PUT, body))) {
          when {
            // No result or response, impossible to return a state
            value == null -> FAILED
            value?.statusCode == HttpURLConnection.HTTP_OK -> {
              // toBoolean() is true only for "true", ignoring case. Any other body text counts as
              // not in the reading list, and only a missing body gives FAILED.
              when (value?.text?.toBoolean()) {
                true -> {
                  // The server answer is stored locally, so a later OFFLINE lookup can report the
                  // same state.
                  storeStatus(id.toString(), true)
                  IS_IN_READING_LIST
                }
                false -> {
                  storeStatus(id.toString(), false)
                  IS_NOT_IN_READING_LIST
                }
                null -> FAILED
              }
            }
            value?.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> UNAUTHORIZED
            else -> FAILED
          }
        }
      }
    }
    return addResult
  }

  private suspend fun fetchArticleMapBatch(
      articleIds: Set<String>,
      fetchMode: FetchMode = INITIAL
  ): FetchResult<Map<String, Article>> =
      coroutineScope {
        suspendCancellableCoroutine { cont ->
          launch(Dispatchers.IO) {
            // Ids that yield no extracted id are dropped, and duplicates after extraction collapse
            // into one.
            val ids = articleIds.mapNotNull { it.extractArticleOrAnyId(true) }.toSet()

            val result =
                when (fetchMode) {
                  OFFLINE -> fetchArticleMap(ids)
                  OFFLINE_WITH_FALLBACK -> {
                    val offlineResult = fetchArticlesBatch(ids, OFFLINE)
                    // Only ids with no local article are fetched online. For example, with 5 ids
                    // and 3 found locally, 2 go online.
                    val (found, missing) = ids.partition { offlineResult.value?.get(it) != null }
                    if (missing.isEmpty())
                        FetchResult(offlineResult.status, offlineResult.value, offlineResult.error)
                    else {
                      val onlineResult = fetchArticles(missing.toSet())
                      // With map plus, an online entry replaces a local one under the same key.
                      val value = offlineResult.value.orEmpty() + onlineResult.value.orEmpty()
                      // Nothing was found offline, so the online status decides
                      val status =
                          if (found.isEmpty()) onlineResult.status else offlineResult.status

                      // The error always comes from the online fetch, even when the status is the
                      // offline one.
                      FetchResult(status, value, onlineResult.error)
                    }
                  }
                  ONLINE_WITH_FALLBACK, AUTOMATIC -> {
                    val onlineResult = fetchArticlesBatch(ids, ONLINE)
                    fillArticleMapMissing(ids, onlineResult, ::fetchArticleMap)
                  }
                  ONLINE, INITIAL -> fetchArticles(ids)
                }
            cont.resume(result)
          }
          cont.invokeOnCancellation(BatchFailureLogger(this@FrontpageSync))
        }
      }

  private suspend inline fun fillArticleMapMissing(
      ids: Set<String>,
      firstResult: FetchResult<Map<String, Article>>,
      fetchMissing: suspend (Set<String>) -> FetchResult<Map<String, Article>>
  ): FetchResult<Map<String, Article>> {
    // An empty id set leaves nothing missing, so firstResult is returned unchanged.
    val missing = ids.filter { firstResult.value?.get(it) == null }
    return if (missing.isEmpty()) firstResult
    else {
      val secondResult = fetchMissing(missing.toSet())
      val value = firstResult.value.orEmpty() + secondResult.value.orEmpty()
      // An OK first status is kept even if the second fetch fails. The error is always the first
      // one's.
      val status =
          if (firstResult.status == SyncResult.OK) firstResult.status else secondResult.status

      FetchResult(
          status,
          value,
          firstResult.error
      )
    }
  }
}
