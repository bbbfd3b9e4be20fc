package app.articles2

import app.sync.SyncResult

/**
 * The value is set only on success, and the error is set on failures.
 */
data class FetchResult<out T>(
    val status: SyncResult,
    val value: T? = null,
    val error: Throwable? = null
)
