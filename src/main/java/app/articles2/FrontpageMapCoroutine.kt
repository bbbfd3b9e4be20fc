/*
 * Loads a map of front pages for a menu's ids from the network, the cache, or both, as the fetch
 * mode decides. frontpageMapCoroutine picks the primary source; for ONLINE_WITH_FALLBACK and the
 * else branch, mergeResults then asks the other source only for ids that are missing from the
 * primary map or hold no articles. Each fetch helper suspends on a cancellable continuation,
 * launches the real work on Dispatchers.IO, and registers a logger that runs on cancellation.
 */
package app.articles2

import okhttp3.HttpUrl
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import app.sync.FetchMode
import app.util.mergeMaps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Adds one frontpageId query parameter per id, in the set's iteration order.
 */
internal fun HttpUrl.Builder.withFrontpageIds(ids: Set<String>): HttpUrl.Builder = appendFrontpageIds(ids)

private fun HttpUrl.Builder.appendFrontpageIds(ids: Set<String>): HttpUrl.Builder {
    for (id in ids) {
        addQueryParameter("frontpageId", id)
    }
    return this
}

private suspend fun BffService.fetchFrontpages(ids: Set<String>): FetchResult<Map<String, Frontpage>> {
    return coroutineScope {
        // The IO child resumes cont through syncRequest, and coroutineScope waits for that child
        // before returning.
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                syncRequest(ids, this@fetchFrontpages, cont)
            }
            cont.invokeOnCancellation(requestErrorLogger(this@fetchFrontpages))
        }
    }
}

private suspend fun BffService.fetchCached(ids: Set<String>): FetchResult<Map<String, Frontpage>> {
    return coroutineScope {
        // CacheLoadCoroutine resumes cont from the IO coroutine. This block only registers the handler.
        suspendCancellableCoroutine { cont ->
            launch(Dispatchers.IO) {
                CacheLoadCoroutine(this@fetchCached, ids, cont)()
            }
            cont.invokeOnCancellation(CacheLoadErrorHandler(this@fetchCached))
        }
    }
}

suspend fun BffService.frontpageMapCoroutine(menu: Menu, fetchMode: FetchMode): FetchResult<Map<String, Frontpage>> {
    val ids: Set<String> = menu.getFrontpageIds()
    val syncResult: FetchResult<Map<String, Frontpage>> = when (fetchMode) {
        FetchMode.OFFLINE -> fetchCached(ids)

        // Reads the cache first; only ids the cache lacks, or whose page has no articles, go to
        // the network.
        FetchMode.ONLINE_WITH_FALLBACK -> mergeResults(fetchCached(ids), ids) { staleIds -> fetchFrontpages(staleIds) }

        FetchMode.AUTOMATIC -> fetchCached(ids)

        // OFFLINE_WITH_FALLBACK and every mode not listed above
        else -> mergeResults(fetchFrontpages(ids), ids) { missingIds -> fetchCached(missingIds) }
    }
    JPLog.logDebug("SYNC_DEBUG_LOG", "getFrontpageMap($menu, $fetchMode), done, syncResult: ${syncResult.status}")
    return syncResult
}

// Fetches the ids whose front page is missing or has no articles with [fill] and merges both results.
private suspend fun mergeResults(
    result: FetchResult<Map<String, Frontpage>>,
    ids: Set<String>,
    fill: suspend (Set<String>) -> FetchResult<Map<String, Frontpage>>,
): FetchResult<Map<String, Frontpage>> {
    val pages = result.value
    // Example: with ids {a,b,c}, a having articles, b empty and c absent, hits is [a] and misses
    // is [b,c]; a null map makes every id a miss.
    val hits = buildList { for (id in ids) if (pages?.get(id)?.containsNoArticles() == false) add(id) }
    val misses = ids.filter { id -> pages?.get(id)?.containsNoArticles() != false }

    if (misses.isEmpty()) {
        return result
    }

    val filled = fill(misses.toSet())
    val merged = mergeMaps(pages, filled.value)
    // The fill's status is reported only when the primary result supplied no usable page.
    val status = if (hits.isEmpty()) filled.status else result.status
    // The primary result's error wins when both carry one.
    val error = result.error ?: filled.error
    return FetchResult(status, merged, error)
}
