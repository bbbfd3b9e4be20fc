/*
 * Bounds one front-page sync by its fetch mode's timeout: run builds a SyncFrontpageFlow from the
 * constructor's values and runs it inside withTimeout.
 */
package app.sync

import com.google.firebase.perf.metrics.Trace
import kotlinx.coroutines.withTimeout

/** Runs SyncFrontpageFlow within the fetch mode's timeout. */
internal class TimedFrontpageSync(
    private val fetchMode: FetchMode,
    private val tag: String,
    private val repo: FrontpageSyncManager,
    private val label: String,
    private val trace: Trace,
) {
    suspend fun run(): SyncResult {
        // Taken from the mode: 10,000 ms for OFFLINE, 60,000 ms for INITIAL and 30,000 ms for the
        // rest.
        val singleRunTimeoutMs = fetchMode.timeoutMillis()
        val flow = SyncFrontpageFlow(fetchMode, tag, repo, label, trace)
        // Passing this makes the flow's launches children of the timeout, so they count toward it;
        // expiry throws TimeoutCancellationException.
        return withTimeout(singleRunTimeoutMs) {
            flow.run(this)
        }
    }
}
