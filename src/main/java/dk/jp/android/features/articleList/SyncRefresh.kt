package dk.jp.android.features.articleList

import androidx.lifecycle.lifecycleScope
import app.analytics.ContextUtils
import app.sync.FetchMode
import app.sync.SyncResult
import dk.jp.android.R.string as StringResources
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the view model to refresh content, reloads the current section when the
 * sync succeeded or fell back to the cache, and shows the matching status message
 * (`latest_update_time`, loading cache, no internet, general error) on the main
 * thread. Returns the sync result.
 */

internal suspend fun ArticleListActivity.refreshData(syncMethod: FetchMode): SyncResult {
    JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($syncMethod), before viewModel.refreshContent($syncMethod)")
    val result = viewModel.refreshContent(syncMethod)
    JPLog.logDebug(
        "SYNC_DEBUG_LOG",
        "refreshData($syncMethod), after viewModel.refreshContent($syncMethod): $result",
    )

    // Fragment access happens on the main thread. This is null when the current fragment is not an
    // ArticleListFragment, and then no section is reloaded.
    val currentSectionURL: String? =
        withContext(Dispatchers.Main) {
            (currentListFragment as? ArticleListFragment)?.getCurrentSectionUrl()
        }

    JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($syncMethod), currentSectionURL: $currentSectionURL")

    when (result) {
        SyncResult.OK -> {
            if (currentSectionURL != null) {
                viewModel.loadContent(currentSectionUrl = currentSectionURL, triggeredByUser = true)
            }

            // Success also goes through handleSyncError, to show latest_update_time. Messages are
            // launched on lifecycleScope, so this function does not wait for them.
            lifecycleScope.launch(Dispatchers.Main) {
                handleSyncError(syncMethod = syncMethod, errorStringResID = StringResources.latest_update_time)
            }
        }

        SyncResult.CACHE -> {
            if (currentSectionURL != null) {
                viewModel.loadContent(currentSectionUrl = currentSectionURL, triggeredByUser = true)
            }

            lifecycleScope.launch(Dispatchers.Main) {
                handleSyncError(syncMethod = syncMethod, errorStringResID = StringResources.loading_cache)
            }
        }

        SyncResult.NO_NET -> {
            lifecycleScope.launch(Dispatchers.Main) {
                handleSyncError(syncMethod = syncMethod, errorStringResID = StringResources.loading_no_internet)
            }
        }

        // A timeout is handled like a general error, and both also run checkGooglePlayServices.
        SyncResult.GENERAL_ERROR,
        SyncResult.TIMEOUT,
        -> {
            lifecycleScope.launch(Dispatchers.Main) {
                handleSyncError(syncMethod = syncMethod, errorStringResID = StringResources.loading_general_error)

                checkGooglePlayServices()
            }
        }

        // An ignored request reloads nothing and shows no message. It is only reported to
        // Crashlytics.
        SyncResult.IGNORED -> {
            val message =
                IllegalStateException("refreshData sync request ignored (syncMethod: $syncMethod).").fillInStackTrace()
            JPLog.logException(Firebase.crashlytics, ContextUtils.getClassSimpleName(this), message)
        }
    }

    JPLog.logDebug("SYNC_DEBUG_LOG", "refreshData($syncMethod), before resume")
    // A status message launched above may still be pending when this returns.
    return result
}
