package app.sync

import app.articles2.ArticleMapper
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resolves a service page by [key] and resumes [continuation] with it.
 *
 * When the key is not cached yet, the offline content is fetched and its
 * service pages are added to the cache first.
 */
internal suspend fun ContentRepository.fetchServicePage(
    key: String,
    continuation: CancellableContinuation<ServicePage?>
) {
    // The fetch runs only on a cache miss; a cached key resumes straight from the cache without
    // fetching.
    if (servicePages.isEmpty() || !servicePages.contains(key)) {
        val fetchedPages = try {
            fetchContent(FetchMode.OFFLINE).second.toSet()
        } catch (exception: Exception) {
            JPLog.logException(crashlytics, tag, exception.fillInStackTrace(), "")
            null
        }
        // A failed or empty fetch leaves the cache unchanged, so the lookup below resumes with
        // null.
        if (!fetchedPages.isNullOrEmpty()) {
            fetchedPages.forEach {
                servicePages[ArticleMapper.keyOf(it)] = it
            }
        }
    }
    val page = try {
        servicePages[key]
    } catch (exception: Exception) {
        JPLog.logException(crashlytics, tag, exception.fillInStackTrace(), "")
        null
    }
    continuation.resume(page)
}
