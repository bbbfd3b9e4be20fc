/*
 * Talks to the back end over HTTPS and keeps its answers in the Room database, so they can be read
 * again without a network. Every request goes through fetch, which adds the Firebase ID token and
 * app headers, applies a 20-second timeout and maps the outcome to a SyncResult. fetchDecoded and
 * fetchStored build on fetch to decode JSON, and fetchStored also writes OK bodies to the
 * database. FetchMode chooses between the network, the stored copy or either one with the other as
 * fallback, for articles, reading-list states and stored resources alike. Most public methods run
 * their work in a child coroutine on the IO dispatcher and suspend until it resumes their
 * continuation, logging any cancellation cause to Crashlytics. All stored data (fetched articles,
 * front pages, reading-list states and resources) goes through articleDao.
 */
package app.articles2

import androidx.annotation.WorkerThread
import app.analytics.extractArticleOrAnyId
import app.auth.AuthManager
import app.auth3.FirebaseIdTokenProvider
import app.bff.BffHostProvider
import app.data.ArticleEntry
import app.serialization.SerializationInterface
import app.serialization.SerializationImpl
import app.readinglist.LoadResult
import app.readinglist.LoadResult.*
import app.sync.FetchMode
import app.sync.FetchMode.*
import app.sync.SyncResult
import app.network.HttpClientProvider
import app.data.ReadingListStatusEntry
import app.auth.DeviceInformationProvider
import coordinator.TopImagesUtils
import app.util.addHeaderIfNotNull
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.entities.bff.gift.GiftStatistics
import dk.jp.android.entities.bff.gift.GiftedContentCreated
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.android.entities.capi.searchResults.SearchResults
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import gift.GiftStatus
import java.net.HttpURLConnection
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.closeQuietly
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds

class BffService(
    val bffHostProvider: BffHostProvider,
    val format: SerializationInterface,
    private val tokenSource: FirebaseIdTokenProvider,
    private val appInfoProvider: DeviceInformationProvider,
    val database: JPRoomDatabase,
    val auth: AuthManager,
) {
    /**
     * The log tag passed to JPLog with every logged exception.
     */
    val tag: String = BffService::class.java.simpleName
    /**
     * Every custom key below is set with a safe call, so nothing is recorded there when this is
     * null.
     */
    val crashlytics: FirebaseCrashlytics? = Firebase.crashlytics

    /**
     * The constant's name is sent as the HTTP verb in fetch.
     */
    enum class HttpMethod { GET, POST, PUT, DELETE }

    /**
     * The HTTP status code and the whole body read as a string; body is null when the response had
     * none.
     */
    data class ResponseData(val code: Int?, val body: String?)

    /**
     * body is null for GET; OkHttp rejects a GET with a body, and a POST or PUT without one, when
     * the request is built. method takes any enum, and its name is sent as the verb.
     */
    data class Endpoint(val body: RequestBody?, val method: Enum<*>)

    /**
     * Serializes every page that has articles and stores the results in the database.
     */
    suspend fun syncPages(pages: Map<String, Frontpage>) {
        coroutineScope {
            // The work runs on the IO dispatcher, and this call returns only when the block below
            // resumes the continuation after the database insert.
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    // Pages with no articles are dropped and never serialized or stored.
                    val filteredPages = pages.filter { !it.value.containsNoArticles() }

                    // Each page becomes one ArticleEntry keyed by its map key and holding the
                    // page's JSON.
                    val entries = filteredPages.mapNotNull { (key, page) ->
                        try {
                            val currentFormat = format
                            // Only JSON serialization is supported here
                            if (currentFormat !is SerializationImpl) {
                                // A non-JSON format reaches the outer catch, so every page is
                                // logged and skipped rather than the sync failing.
                                throw IllegalArgumentException().fillInStackTrace()
                            }
                            val json = currentFormat.json
                            // An encoding failure drops only this page. The other pages are still
                            // stored.
                            val pageJson = try {
                                json.encodeToString(page)
                            } catch (e: Exception) {
                                JPLog.logException(crashlytics, tag, e, "")
                                null
                            }
                            pageJson?.let { ArticleEntry(key, it) }
                        } catch (e: Exception) {
                            JPLog.logException(crashlytics, tag, e.fillInStackTrace(), "")
                            null
                        }
                    }.let {
                        // The entries then pass through TopImagesUtils.process, whose result may
                        // be null.
                        TopImagesUtils.process(it)
                    }

                    // When processing yields null, nothing is inserted.
                    entries?.let {
                        // All entries go to the DAO in a single insert call.
                        it.toTypedArray().let { entriesArray ->
                            try {
                                // Insert failures are logged and swallowed, so the caller returns
                                // normally either way.
                                database.articleDao().insert(*entriesArray)
                            } catch (e: Exception) {
                                JPLog.logException(crashlytics, tag, e.fillInStackTrace())
                            }
                        }
                    }

                    // Resumed on every path, after the insert or its logged failure, so the caller
                    // never waits forever because of a bad page.
                    continuation.resume(Unit)
                }

                // Handle cancellation of the coroutine
                continuation.invokeOnCancellation {
                    if (it != null) {
                        JPLog.logException(crashlytics, tag, it.fillInStackTrace())
                    }
                }
            }
        }
    }

    /**
     * Executes the request built from [requestBuilder], optionally authenticated with a
     * Firebase ID token, and returns the response code and body.
     */
    suspend fun fetch(
        withToken: Boolean,
        requestBuilder: Request.Builder,
        url: HttpUrl,
        endpoint: Endpoint
    ): FetchResult<ResponseData> = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                // App headers are read on each request, so every request carries the current app
                // code, version and build number.
                val appInfo = appInfoProvider.appInfo

                // The token is requested only when the call needs one; unauthenticated calls never
                // touch the token source.
                val token = if (withToken) tokenSource.getIdToken() else null

                // When a token is required but unavailable, no request is sent and the result is
                // IGNORED.
                if (withToken && token == null) {
                    continuation.resume(
                        FetchResult(
                            SyncResult.IGNORED,
                            null,
                            IllegalStateException("Unable to get firestore ID token")
                        )
                    )
                    return@launch
                }

                // The caller's builder is extended in place, so headers it already holds, such as
                // an access token or stored article bodies, are sent along with these.
                val request = requestBuilder
                    .addHeaderIfNotNull("firebaseIdToken", token)
                    .addHeaderIfNotNull("App-OS", appInfo.appCode)
                    .addHeaderIfNotNull("App-Version", appInfo.appVersion)
                    .addHeaderIfNotNull("App-Build-Number", appInfo.buildNo)
                    .url(url)
                    .method(endpoint.method.name, endpoint.body)
                    .build()

                // One OkHttp call per request; this same object is cancelled on timeout.
                val call = HttpClientProvider.client().newCall(request)

                // This is declared outside the timeout block so the finally clause can close it on
                // every path.
                var response: Response? = null

                val result = try {
                    // A timeout cancels the inner continuation, which cancels the call. The
                    // resulting TimeoutCancellationException is caught below and reported as
                    // GENERAL_ERROR.
                    withTimeout(20.seconds) {
                        suspendCancellableCoroutine<FetchResult<ResponseData>> { timeoutContinuation ->
                            launch(Dispatchers.IO) {
                                val fetchResult = try {
                                    // execute blocks this IO thread until the server answers or
                                    // the call is cancelled.
                                    response = call.execute()
                                    // Any HTTP answer, 401 or 500 alike, gives status OK here;
                                    // callers check the code themselves.
                                    val code = response!!.code
                                    val body = response!!.body
                                    // The body is read fully here, before the finally block closes
                                    // the response.
                                    FetchResult(SyncResult.OK, ResponseData(code, body?.string()))
                                } catch (e: Exception) {
                                    // The failing url is attached as a custom key before the
                                    // exception is logged.
                                    crashlytics?.setCustomKey("url", request.url.toString())
                                    JPLog.logException(crashlytics, tag, e.fillInStackTrace(), "")
                                    // Connectivity is checked at the time of failure to tell a
                                    // missing network apart from other errors.
                                    val status = if (!NetworkConnectivityMonitor.isConnected()) {
                                        SyncResult.NO_NET
                                    } else {
                                        SyncResult.GENERAL_ERROR
                                    }
                                    FetchResult(status, null, e)
                                }
                                // Resumes the timeout block with either the response data or the
                                // mapped failure.
                                timeoutContinuation.resume(fetchResult)
                            }

                            timeoutContinuation.invokeOnCancellation {
                                // Cancelling the call makes a blocked execute on the IO thread
                                // fail instead of running on past the timeout.
                                call.cancel()
                                if (it != null) {
                                    JPLog.logException(crashlytics, tag, it.fillInStackTrace())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    crashlytics?.setCustomKey("url", request.url.toString())
                    JPLog.logException(crashlytics, tag, e.fillInStackTrace())
                    FetchResult(SyncResult.GENERAL_ERROR, null, e)
                } finally {
                    // Release the connection whatever the outcome
                    response?.body?.closeQuietly()
                    response?.closeQuietly()
                }

                // Resumes the caller with the result of whichever branch ran; the response has
                // been closed by then.
                continuation.resume(result)
            }

            // A null cause is a normal completion and is not logged.
            continuation.invokeOnCancellation {
                if (it != null) {
                    JPLog.logException(crashlytics, tag, it.fillInStackTrace())
                }
            }
        }
    }

  /**
   * A completion handler used by fetchArticles that logs a cancellation cause through the
   * service's Crashlytics and tag.
   */
  private class BatchFailureLogger(private val bffService: BffService) :
      CompletionHandler {
    override fun invoke(cause: Throwable?) {
      if (cause != null) {
        JPLog.logException(
            bffService.crashlytics, bffService.tag, cause.fillInStackTrace())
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
  suspend fun awaitReadingListStatus(
      mode: FetchMode,
      id: Int,
      body: RequestBody
  ): LoadResult =
      coroutineScope {
        // The launch runs on IO as a child of coroutineScope, so this call returns only after the
        // fetch finishes or the scope is cancelled.
        suspendCancellableCoroutine { cont ->
          launch(Dispatchers.IO) {
            // fetchReadingListStatus may call itself for the fallback modes, all within this one
            // IO coroutine.
            cont.resume(fetchReadingListStatus(mode, id, body))
          }
          // A null cause means a normal completion. Only real failure causes are logged.
          cont.invokeOnCancellation {
            if (it != null)
                JPLog.logException(crashlytics, tag, it.fillInStackTrace())
          }
        }
      }

  /**
   * Resolves the status for one mode, calling itself for the fallback modes; every path ends in
   * the ONLINE or the OFFLINE branch.
   */
  @WorkerThread
  private suspend fun fetchReadingListStatus(
      mode: FetchMode,
      id: Int,
      body: RequestBody
  ): LoadResult {
    // Assigned exactly once in each branch of the when below.
    val result: LoadResult
    when (mode) {
      OFFLINE -> {
        // The numeric id becomes the same string key that storeStatus writes under.
        val isInReadingList = readOfflineStatus("$id", database)
        result =
            when (isInReadingList) {
              true -> IS_IN_READING_LIST
              false -> IS_NOT_IN_READING_LIST
              // No stored state, or a failed read, gives FAILED, which lets OFFLINE_WITH_FALLBACK
              // go online.
              null -> FAILED
            }
      }
      OFFLINE_WITH_FALLBACK -> {
        // Local first: with no stored state the ONLINE branch runs, and its answer is then stored
        // for next time.
        val offlineResult = fetchReadingListStatus(OFFLINE, id, body)
        result = if (offlineResult == FAILED) fetchReadingListStatus(ONLINE, id, body) else offlineResult
      }
      ONLINE_WITH_FALLBACK, AUTOMATIC -> {
        // Network first; UNAUTHORIZED and any definite answer are returned as they are.
        val onlineResult = fetchReadingListStatus(ONLINE, id, body)
        result =
            when (onlineResult) {
              // Only a missing connection or a failure falls back to the local status.
              // UNAUTHORIZED is returned as it is.
              MISSING_INTERNET_CONNECTION, FAILED -> fetchReadingListStatus(OFFLINE, id, body)
              else -> {
                /* We got a valid status */
                onlineResult
              }
            }
      }
      ONLINE, INITIAL -> {
        // PUT to readingListEntry/{id} with the site parameter, sending the given body unchanged;
        // for id 12 the path is readingListEntry/12.
        val url =
            HttpUrl.Builder()
                .scheme("https")
                .host(bffHostProvider.host())
                .addPathSegments("readingListEntry/$id")
                .addQueryParameter("siteName", "shippingwatchcom")
                .build()
        // An authenticated call; inside the with block, value is this fetch's ResponseData.
        result = with(fetch(true, Request.Builder(), url, Endpoint(body, HttpMethod.PUT))) {
          when {
            // No result or response, impossible to return a state
            value == null -> FAILED
            // A 200 answer is the only case whose body is read.
            value?.code == HttpURLConnection.HTTP_OK -> {
              // toBoolean() is true only for "true", ignoring case. Any other body text counts as
              // not in the reading list, and only a missing body gives FAILED.
              when (value?.body?.toBoolean()) {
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
            // 401 maps to UNAUTHORIZED; every other code, 404 or 500 alike, is FAILED.
            value?.code == HttpURLConnection.HTTP_UNAUTHORIZED -> UNAUTHORIZED
            else -> FAILED
          }
        }
      }
    }
    return result
  }

  /**
   * Articles for a set of ids under the chosen mode, keyed by the extracted id; the default
   * INITIAL goes straight to the network.
   */
  suspend fun fetchArticles(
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
                  // A local read only; nothing is fetched.
                  OFFLINE -> loadArticleMap(ids)
                  OFFLINE_WITH_FALLBACK -> {
                    val offlineResult = loadArticleMap(ids)
                    // Only ids with no local article are fetched online. For example, with 5 ids
                    // and 3 found locally, 2 go online.
                    val (found, missing) = ids.partition { offlineResult.value?.get(it) != null }
                    if (missing.isEmpty())
                        FetchResult(offlineResult.status, offlineResult.value, offlineResult.error)
                    else {
                      val onlineResult = fetchArticleMap(missing.toSet())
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
                    val onlineResult = fetchArticleMap(ids)
                    // Network first, then a local read only for the ids the network did not
                    // return: for ids a, b and c with a and b found online, only c is loaded from
                    // the database.
                    fillArticleMapMissing(ids, onlineResult, ::loadArticleMap)
                  }
                  // Both go straight to the network with no local fallback.
                  ONLINE, INITIAL -> fetchArticleMap(ids)
                }
            // Resumes with the combined result of whichever mode ran.
            cont.resume(result)
          }
          // Cancellation causes are logged through the shared handler.
          cont.invokeOnCancellation(BatchFailureLogger(this@BffService))
        }
      }

  /**
   * Merges a first result with a second fetch of the ids that the first one lacks.
   */
  private suspend inline fun fillArticleMapMissing(
      ids: Set<String>,
      firstResult: FetchResult<Map<String, Article>>,
      fetchMissing: suspend (Set<String>) -> FetchResult<Map<String, Article>>
  ): FetchResult<Map<String, Article>> {
    // An empty id set leaves nothing missing, so firstResult is returned unchanged.
    val missing = ids.filter { firstResult.value?.get(it) == null }
    return if (missing.isEmpty()) firstResult
    else {
      // Called only with the missing ids, never with the full set.
      val secondResult = fetchMissing(missing.toSet())
      // Ids found in neither source are simply absent from the merged map.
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


    /**
     * Fetches articles from the back end with an authenticated GET, then stores them for offline
     * reads.
     */
    suspend fun fetchArticleMap(articleIds: Set<String>): FetchResult<Map<String, Article>> = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                // An empty set short-circuits with IGNORED and makes no request.
                if (articleIds.isEmpty()) {
                    continuation.resume(FetchResult(SyncResult.IGNORED, null))
                } else {
                    val articleMap =
                        try {
                            // Any failure reading stored entries counts as "nothing stored", so
                            // the request still goes out, just without headers.
                            database.articleDao().load(articleIds)
                        } catch (e: Exception) {
                            null
                        }
                    // Maps each id to its stored text; this is null when the lookup failed.
                    val storedBodies = articleMap?.mapValues { it.value.value }

                    // Article ids with a stored value are also sent as headers
                    val headers = Request.Builder()
                    // One articleId query parameter per id: ids 1 and 2 give
                    // articleId=1&articleId=2, followed by the site parameter.
                    val url = HttpUrl.Builder()
                        .scheme("https")
                        .host(bffHostProvider.host())
                        .addPathSegments("capi/articleMap")
                        .also { builder ->
                            articleIds.forEach { articleId ->
                                builder.addQueryParameter("articleId", articleId)
                                // An id without a stored value is sent only as a query parameter,
                                // with no matching header.
                                val storedBody = storedBodies?.let { it[articleId] }
                                // The header is named by the article id and carries the stored
                                // text as its value.
                                storedBody?.let { headers.addHeader(articleId, it) }
                            }
                        }
                        .addQueryParameter("siteName", "shippingwatchcom")
                        .build()

                    // Decoding and save-time stamping happen in fetchDecoded.
                    val articleMapRequest = fetchDecoded<Map<String, Article>>(
                        url,
                        headers,
                        Endpoint(null, HttpMethod.GET),
                        true
                    )

                    // Stored before resuming, so an OFFLINE read started after this call returns
                    // finds them; a null or empty map stores nothing.
                    storeArticles(articleMapRequest.value)
                    continuation.resume(articleMapRequest)
                }
            }
            // Only logs when cancellation carries a cause.
            continuation.invokeOnCancellation {
                if (it != null) {
                    JPLog.logException(crashlytics, tag, it.fillInStackTrace())
                }
            }
        }
    }

    /**
     * The database parameter shadows the service's own and may be null.
     */
    suspend fun isArticleStored(database: JPRoomDatabase?, articleId: String): Boolean? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                // Stays null when there is no database or the lookup throws, so callers can tell
                // "unknown" apart from false.
                var stored: Boolean? = null
                if (database != null) {
                    try {
                        stored = database.articleDao().isStored(articleId)
                    } catch (e: Exception) {
                        JPLog.logException(crashlytics, tag, e.fillInStackTrace(), "")
                    }
                }
                continuation.resume(stored)
            }
            continuation.invokeOnCancellation {
                if (it != null) {
                    JPLog.logException(crashlytics, tag, it.fillInStackTrace())
                }
            }
        }
    }

    /**
     * Reified, so the JSON decoder knows T at run time; each call site fixes T, from the article
     * map to search results.
     */
    internal suspend inline fun <reified T> fetchDecoded(
        url: HttpUrl,
        headers: Request.Builder,
        endpoint: Endpoint,
        withToken: Boolean
    ): FetchResult<T> = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                // The shared fetch handles the token, headers and timeout; only its status, error
                // and body are used here.
                val response = fetch(withToken, headers, url, endpoint)
                // A failed status is passed on with its exception, and the body is not read.
                val result = if (response.status != SyncResult.OK) {
                    FetchResult(response.status, null, response.error)
                } else {
                    try {
                        // Read once before parsing so every stamped entry of one response gets the
                        // same save time.
                        val currentTimeMillis = System.currentTimeMillis()
                        val provider = format
                        val body = response.value?.body
                        val tag = this@BffService.tag
                        val crashlyticsInstance = crashlytics
                        // Only the kotlinx.serialization based parser can decode the template
                        if (provider !is SerializationImpl) {
                            // Thrown on purpose so the outer catch turns an unsupported parser
                            // into GENERAL_ERROR rather than returning an unparsed body.
                            throw IllegalArgumentException().fillInStackTrace()
                        }
                        val json = provider.json
                        // A null or blank body yields OK with null data.
                        val parsed: T? = body?.takeIf { !it.isBlank() }?.let {
                            try {
                                json.decodeFromString<T>(it)
                            } catch (e: Exception) {
                                // A body that fails to decode is logged with its url and gives a
                                // null result, yet the status stays OK.
                                crashlyticsInstance?.setCustomKey("url", url.toString())
                                JPLog.logException(crashlyticsInstance, tag, e, "")
                                null
                            }
                        }
                        // A single template is stamped directly, a map stamps each of its values
                        // that supports it, and any other type is returned unchanged.
                        if (parsed is WhenSavedFromBFFInterface) {
                            parsed.whenSavedFromBFF = currentTimeMillis
                        } else if (parsed is Map<*, *>) {
                            // map is used only for its side effect; the list it builds is dropped.
                            parsed.values.filterIsInstance<WhenSavedFromBFFInterface>().map {
                                it.whenSavedFromBFF = currentTimeMillis
                            }
                        }
                        // OK even when parsed is null, so callers check the value as well as the
                        // status.
                        FetchResult(SyncResult.OK, parsed)
                    } catch (e: Exception) {
                        crashlytics?.setCustomKey("url", url.toString())
                        JPLog.logException(crashlytics, tag, e.fillInStackTrace())
                        FetchResult(SyncResult.GENERAL_ERROR, null, e)
                    }
                }
                // Resumes with the OK data, the passed-on failure or GENERAL_ERROR.
                continuation.resume(result)
            }
            continuation.invokeOnCancellation {
                if (it != null) {
                    JPLog.logException(crashlytics, tag, it.fillInStackTrace())
                }
            }
        }
    }

    /** Gift statistics for the signed-in user. */
    suspend fun fetchGiftStatistics(): Pair<GiftStatus, GiftStatistics?> = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                // The caller stays suspended until the continuation handed to
                // GiftStatisticsCoroutine is resumed.
                GiftStatisticsCoroutine(this@BffService, continuation)()
            }
            // GiftStatisticsErrorHandler runs when the continuation is cancelled.
            continuation.invokeOnCancellation(GiftStatisticsErrorHandler(this@BffService))
        }
    }

    /** Creates a gift of the article [id]. */
    suspend fun createGift(id: Int): Pair<GiftStatus, GiftedContentCreated?> = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) {
                // The caller stays suspended until GiftCreateCoroutine resumes the continuation
                // for this id.
                GiftCreateCoroutine(this@BffService, id, continuation)()
            }
            // GiftCreateErrorHandler runs when the continuation is cancelled.
            continuation.invokeOnCancellation(GiftCreateErrorHandler(this@BffService))
        }
    }

    /** The locally stored articles for [articleIds]; a stored entry that does not decode is left out. */
    suspend fun loadArticleMap(articleIds: Set<String>): FetchResult<Map<String, Article>> =
        try {
            // Runs on the caller's coroutine; unlike the other loaders it starts no IO coroutine.
            val json = format.json
            // Ids are looked up under the article_ prefix that storeArticles writes.
            val articles = database.articleDao().load(articleIds.map(::articleKey)).mapNotNull { (key, entry) ->
                try {
                    // articleKey("") is the bare prefix, so the key article_123 maps back to id
                    // 123.
                    key.removePrefix(articleKey("")) to json.decodeFromString<Article>(entry.value)
                } catch (e: Exception) {
                    JPLog.logException(crashlytics, tag, e, "")
                    null
                }
            }
            // CACHE even when nothing was found, with an empty map.
            FetchResult(SyncResult.CACHE, articles.toMap())
        } catch (e: Exception) {
            JPLog.logException(crashlytics, tag, e.fillInStackTrace())
            // A failed load turns the whole result into GENERAL_ERROR with no map.
            FetchResult(SyncResult.GENERAL_ERROR, null, e)
        }

    /** Keeps fetched articles in the database, so OFFLINE reads find them. */
    private fun storeArticles(articles: Map<String, Article>?) {
        // There is nothing to store after a failed or empty fetch.
        if (articles.isNullOrEmpty()) return
        try {
            val json = format.json
            // Each article is encoded to JSON again under its prefixed key, and one insert call
            // writes them all.
            val entries = articles.map { (id, article) -> ArticleEntry(articleKey(id), json.encodeToString(article)) }
            database.articleDao().insert(*entries.toTypedArray())
        } catch (e: Exception) {
            // A store failure is only logged; the fetched map is still returned to the caller.
            JPLog.logException(crashlytics, tag, e, "")
        }
    }

    /** An article's database key; front pages are stored under their own ids in the same table. */
    private fun articleKey(id: String) = "article_$id"

    /** The reading-list state last stored for [id], or null when none is stored or the read fails. */
    private fun readOfflineStatus(id: String, database: JPRoomDatabase): Boolean? =
        try {
            database.articleDao().readingListStatus(id)
        } catch (e: Exception) {
            JPLog.logException(crashlytics, tag, e, "")
            null
        }

    /**
     * Keeps the reading-list state that an online answer or a change gave, so OFFLINE lookups
     * return it; a failure is logged and ignored.
     */
    private fun storeStatus(id: String, inReadingList: Boolean) {
        try {
            database.articleDao().storeReadingListStatus(ReadingListStatusEntry(id, inReadingList))
        } catch (e: Exception) {
            JPLog.logException(crashlytics, tag, e, "")
        }
    }

    /** The job ads, as [fetchStored] gets them. */
    suspend fun fetchJobAds(mode: FetchMode): FetchResult<List<JobAd>> = fetchStored("jobAds", mode)

    /**
     * Fetches the front page from the back end and stores it for offline starts; the template
     * flavour's sync runs it alongside its own.
     */
    suspend fun syncFrontpage() {
        // syncRequest resumes cont with the fetched pages, and requestErrorLogger handles a
        // cancellation.
        val result = coroutineScope {
            suspendCancellableCoroutine<FetchResult<Map<String, Frontpage>>> { cont ->
                launch(Dispatchers.IO) { syncRequest(setOf("frontpage"), this@BffService, cont) }
                cont.invokeOnCancellation(requestErrorLogger(this@BffService))
            }
        }
        // A null value, as after a failed request, leaves the stored pages as they were.
        result.value?.let { syncPages(it) }
    }

    /**
     * One search page: GET search?q= for a new [query]; with [next] the query is the `next`
     * token of the previous page and is sent as next=.
     */
    suspend fun fetchSearchResults(query: String, next: Boolean = false): FetchResult<SearchResults> {
        // An unauthenticated GET: query ships gives search?q=ships, and a next token t gives
        // search?next=t, each followed by the site parameter.
        val url = HttpUrl.Builder()
            .scheme("https")
            .host(bffHostProvider.host())
            .addPathSegment("search")
            .addQueryParameter(if (next) "next" else "q", query)
            .addQueryParameter("siteName", "shippingwatchcom")
            .build()
        // T is taken from the declared return type.
        return fetchDecoded(url, Request.Builder(), Endpoint(null, HttpMethod.GET), false)
    }

    /** Adds the article [id] to the user's reading list (POST readingListEntry/{id}, body the access token). */
    suspend fun addToReadingList(token: String, id: Int): LoadResult =
        changeReadingList(token, "readingListEntry/$id", HttpMethod.POST, ADDED) { storeStatus("$id", true) }

    /** Whether [id] is in the user's reading list, from the back end or else as last stored. */
    suspend fun loadReadingListStatus(token: String, id: Int): LoadResult =
        awaitReadingListStatus(ONLINE_WITH_FALLBACK, id, token.toRequestBody())

    /** Removes the article [id] from the user's reading list (DELETE readingListEntry/{id}). */
    suspend fun removeFromReadingList(token: String, id: Int): LoadResult =
        changeReadingList(token, "readingListEntry/$id", HttpMethod.DELETE, REMOVED) { storeStatus("$id", false) }

    /** Empties the user's reading list (DELETE readingList). */
    suspend fun clearReadingList(token: String): LoadResult =
        changeReadingList(token, "readingList", HttpMethod.DELETE, CLEARED) {
            // Runs only after a 200 answer and drops every stored reading-list state; if that
            // fails it is logged, and CLEARED is still returned.
            try {
                database.articleDao().clearReadingListStatus()
            } catch (e: Exception) {
                JPLog.logException(crashlytics, tag, e, "")
            }
        }

    /** The reading-list page from [offset] on (GET readingList?offset=, the access token in a header). */
    suspend fun fetchReadingList(token: String, offset: Int): FetchResult<ReadingListWithOffset> =
        fetchDecoded(readingListUrl(offset), Request.Builder().addHeader("accessToken", token), Endpoint(null, HttpMethod.GET), true)

    /** The reading-list page from [offset] on as [mode] reads it; an answer is kept for offline use. */
    suspend fun syncReadingListPage(token: String, offset: Int, mode: FetchMode): FetchResult<ReadingListWithOffset> =
        fetchStored("readingList", mode, Request.Builder().addHeader("accessToken", token), true, "readingList?offset=$offset") {
            // Each offset gets its own stored key, so offset 20 is kept under
            // readingList?offset=20, apart from offset 0.
            readingListUrl(offset)
        }

    /**
     * A GET to readingList with the offset and site parameters.
     */
    private fun readingListUrl(offset: Int): HttpUrl = HttpUrl.Builder()
        .scheme("https")
        .host(bffHostProvider.host())
        .addPathSegment("readingList")
        .addQueryParameter("offset", "$offset")
        .addQueryParameter("siteName", "shippingwatchcom")
        .build()

    /**
     * Sends a reading-list change, and only on a 200 answer runs onDone and returns done.
     */
    private suspend fun changeReadingList(
        token: String,
        path: String,
        method: HttpMethod,
        done: LoadResult,
        onDone: () -> Unit,
    ): LoadResult = withContext(Dispatchers.IO) {
        // path is split at slashes, so readingListEntry/12 becomes two segments.
        val url = HttpUrl.Builder()
            .scheme("https")
            .host(bffHostProvider.host())
            .addPathSegments(path)
            .addQueryParameter("siteName", "shippingwatchcom")
            .build()
        // The access token is sent as the raw request body, alongside the ID token header.
        val response = fetch(true, Request.Builder(), url, Endpoint(token.toRequestBody(), method))
        // No response, as after a timeout or a missing token, means no code and gives FAILED.
        when (response.value?.code) {
            HttpURLConnection.HTTP_OK -> {
                onDone()
                done
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> UNAUTHORIZED
            else -> FAILED
        }
    }

    /**
     * GET [path] on the back end (menu, article template, job ads, service pages, reading list).
     * An OK body is kept in the database under [key]; it is read from there OFFLINE, and when a
     * fallback mode gets no answer.
     */
    internal suspend inline fun <reified T> fetchStored(
        path: String,
        mode: FetchMode,
        headers: Request.Builder = Request.Builder(),
        withToken: Boolean = false,
        key: String = path,
        crossinline url: () -> HttpUrl = {
            HttpUrl.Builder()
                .scheme("https")
                .host(bffHostProvider.host())
                .addPathSegments(path)
                .addQueryParameter("siteName", "shippingwatchcom")
                .build()
        },
    ): FetchResult<T> =
        withContext(Dispatchers.IO) {
            // OFFLINE never touches the network; every other mode fetches first.
            val online = if (mode == OFFLINE) null else fetch(
                withToken,
                headers,
                url(),
                Endpoint(null, HttpMethod.GET)
            )
            // Only a 200 answer counts as a fresh body; any other code is treated like no answer.
            val body = online?.value?.takeIf { it.code == HttpURLConnection.HTTP_OK }?.body
            // The fresh body is stored raw under key before it is decoded, so even a body that
            // then fails to decode replaces the stored copy.
            body?.let { database.articleDao().insert(ArticleEntry(key, it)) }
            // OFFLINE always reads the stored copy, and ONLINE and INITIAL never do; the fallback
            // modes and AUTOMATIC read it when the fetch gave no 200 body.
            val useStored = body == null && (online == null || (mode != ONLINE && mode != INITIAL))
            // A key with nothing stored gives null text.
            val text = body ?: if (useStored) database.articleDao().load(setOf(key))[key]?.value else null
            // Blank text gives no value; a decode failure is logged and also gives null.
            val value = text?.takeIf { it.isNotBlank() }?.let {
                try {
                    format.json.decodeFromString<T>(it)
                } catch (e: Exception) {
                    JPLog.logException(crashlytics, tag, e, "")
                    null
                }
            }
            // The order matters: a fresh body means OK even if it failed to decode, and a decoded
            // stored copy means CACHE. Otherwise the fetch's own status is used, or GENERAL_ERROR
            // when there was neither.
            val status = when {
                body != null -> SyncResult.OK
                value != null -> SyncResult.CACHE
                online != null -> online.status
                else -> SyncResult.GENERAL_ERROR
            }
            // The error is the fetch's own, or null when OFFLINE skipped the network.
            FetchResult(status, value, online?.error)
        }
}
