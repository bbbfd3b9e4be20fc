/*
 * Reacts to in-app update install states: a finished download asks the activity to show its update
 * snackbar, and a completed install clears the activity's in-progress flag and detaches this
 * listener.
 */
package dk.jp.android.features.articleList

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

class AppUpdateInstallStateListener(
    private val activity: ArticleListActivity,
) : InstallStateUpdatedListener {

    override fun onStateUpdate(state: InstallState) {
        // Any other status falls through with no action.
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> activity.showAppUpdateSnackbar()
            InstallStatus.INSTALLED -> {
                activity.isUpdateInProgress.set(false)
                activity.appUpdateManager.unregisterListener(this)
            }
        }
    }
}
