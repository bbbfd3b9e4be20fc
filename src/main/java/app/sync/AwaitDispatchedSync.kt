/*
 * Suspends the caller on a cancellable continuation, hands that continuation to
 * dispatchedSyncBlock running on Dispatchers.IO in a child of the given scope, and returns once it
 * is resumed.
 */
package app.sync

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AwaitDispatchedSync(
    private val fetchMode: FetchMode,
    private val tag: String,
    private val repo: BaseArticleRepository,
) {

    suspend fun run(scope: CoroutineScope): Unit =
        suspendCancellableCoroutine { continuation: CancellableContinuation<Unit> ->
            // Dispatch the body to Dispatchers.IO in a child coroutine.
            scope.launch(Dispatchers.IO) {
                dispatchedSyncBlock(fetchMode, tag, repo, continuation)
            }

            // If the waiting caller is cancelled, cancelSync runs for the repository.
            continuation.invokeOnCancellation {
                cancelSync(repo)
            }
        }
}
