package app.articles2

import app.sync.SyncResult

/**
 * The body is set only on success, and the exception is set on failures.
 */
data class FetchResult(
    val result: SyncResult,
    val body: FrontpageSync.ArticleBody? = null,
    val exception: Throwable? = null
)
