package app.sync

import com.google.firebase.perf.metrics.Trace
import dk.jp.common.JPLog

/**
 * Records the sync result on [trace], marks the first app run as done,
 * clears the caches after a successful sync and logs completion.
 */
internal suspend fun ContentRepository.finishSync(
    trace: Trace,
    result: SyncResult,
    mode: FetchMode,
    caller: String
) {
    trace.putAttribute("SYNC_RESULT", result.name)

    // The first-run flag is cleared whatever the result, including after a failed sync.
    sharedPreferences.edit()
        .putBoolean("firstTimeAppIsRun", false)
        .apply()

    // Caches are cleared only after a successful sync; other results leave them untouched.
    if (result === SyncResult.OK) {
        clearCaches()
    }

    JPLog.logDebug(
        "SYNC_DEBUG_LOG",
        "syncData($mode, $caller) syncCommonArticlesWithFallback($mode) done."
    )

}
