package app.sync

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the cache flush in a new scope, logging failures through
 * [syncExceptionHandler].
 */
internal fun ContentRepository.launchCacheFlush(): Job =
    CoroutineScope(EmptyCoroutineContext).launch(syncExceptionHandler() + Dispatchers.IO)
    {
        // The scope has no parent job, so cancelling the caller does not cancel the flush.
        flushCache()
    }
