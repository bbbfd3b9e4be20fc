/*
 * Finishes an in-app update by requesting the install, then unregistering the activity's install
 * listener; any exception is logged and skips the unregister, and the in-progress flag is cleared
 * either way.
 */
package dk.jp.android.features.articleList

import com.google.android.play.core.ktx.requestCompleteUpdate
import dk.jp.common.JPLog

suspend fun completeAppUpdate(activity: ArticleListActivity) {
    try {
        activity.appUpdateManager.requestCompleteUpdate()
        activity.appUpdateManager.unregisterListener(activity.installStateListener)
    } catch (e: Exception) {
        JPLog.logException(activity.crashlytics, "INAPP_LOG_TAG", e.fillInStackTrace())
    }
    activity.isUpdateInProgress.set(false)
}
