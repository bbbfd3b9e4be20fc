/*
 * Feeds two repository flows into the list activity. Status messages drive the activity's title
 * and header views. Update modes trigger the activity's in-app update check. Both collectors run
 * in the scope passed to run, and they touch the activity only from Main-thread coroutines
 * launched for each emission.
 */
package dk.jp.android.features.articleList

import android.view.View
import app.config.AppUpdateRepository
import app.config.StatusMessageRepository
import com.google.android.play.core.install.model.AppUpdateType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the activity only to read its binding and to call checkForAppUpdate.
 */
class StatusMessageAndUpdateJob(
    private val activity: ArticleListActivity) {

    /**
     * Launches two independent collectors in the given scope and returns without waiting for them.
     * They stop only when the scope is cancelled.
     */
    suspend fun run(scope: CoroutineScope) {

        // The per-emission launches are children of this coroutine, so cancelling the scope also
        // cancels pending UI updates.
        scope.launch {
            // Each emission launches its own Main-thread coroutine because views may only be
            // touched on the main thread.
            StatusMessageRepository.getStatusMessageFlow().collect { statusMessage ->
                launch(Dispatchers.Main) {
                    // Read at each emission, so a message that arrives while no binding exists is
                    // dropped.
                    val activityBinding = activity.getBinding()
                    if (activityBinding != null) {

                        val titleView = activityBinding.titleView
                        // Without a title view nothing changes, including the header.
                        if (titleView != null) {

                            // A missing header view is skipped while the title is still updated.
                            val headerView = activity.getBinding()?.headerView

                            // A null or blank message hides both the title and the header. Only a
                            // non-blank one shows them.
                            if (statusMessage != null && !statusMessage.isBlank()) {
                                // Only non-blank messages reach here; a message of whitespace only
                                // counts as blank.
                                titleView.text = statusMessage
                                titleView.visibility = View.VISIBLE

                                if (headerView != null) {
                                    headerView.visibility = View.VISIBLE
                                }
                            } else {
                                titleView.visibility = View.GONE
                                if (headerView != null) {
                                    headerView.visibility = View.GONE
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs beside the status collector, so a slow status flow never delays update checks.
        scope.launch {

            AppUpdateRepository.getUpdateInfoFlow()
                .collect { updateMode ->

                    launch(Dispatchers.Main) {

                        // Matching ignores case, so "Immediate" maps to 1. Any other string
                        // applies no mode.
                        if (updateMode != null) {
                            // Update type: 0 = flexible, 1 = immediate
                            val appUpdateMode = when(updateMode.lowercase()) {
                                "flexible" -> AppUpdateType.FLEXIBLE
                                "immediate" -> AppUpdateType.IMMEDIATE
                                else -> null
                            }

                            // A null mode or an unrecognised string never triggers an update
                            // check.
                            if (appUpdateMode != null) {
                                // Called on every matching emission, so a repeated mode calls it
                                // again.
                                activity.checkForAppUpdate(appUpdateMode)
                            }
                        }
                    }
                }
        }
    }
}
