package app.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Closes the pending sync on Dispatchers.Default in a separate scope. Failures are logged by
 * SyncCoroutineExceptionLogger.
 */
internal class SyncScopeLauncher(
    private val repo: BaseArticleRepository,
) {
    fun run(): Job {
        // A fresh scope with no parent job, so the close is neither cancelled with nor awaited by
        // the caller.
        val scope = CoroutineScope(kotlin.coroutines.EmptyCoroutineContext)
        return scope.launch(SyncCoroutineExceptionLogger(repo) + Dispatchers.Default) {
            ClosePendingSync(repo).run()
        }
    }
}
