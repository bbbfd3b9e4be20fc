/*
 * Drives the in-app update path from start to end: a fake Play update manager is planted in the
 * running activity, Remote Config is switched to ask for a flexible update, and the fake then
 * steps through acceptance, download and completion. The config value is published before the
 * refresher starts. The after hook resets it, so later tests begin with no update request.
 */
package dk.jp.android.features.articleList

import app.RunningApp
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In-app update: Remote Config asks for a flexible update; once downloaded, a snackbar offers the install. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @After
    fun unpublish() = Firebase.remoteConfig.publish(mapOf("update_info" to ""))

    @Test
    fun aFlexibleUpdateEndsInTheUpdateReadySnackbarWhoseActionInstalls() = RunningApp().use { app ->
        app.waitFor("the front page") { app.lists().isNotEmpty() }
        // The fake reports an update to version code 2 of the flexible kind, which matches what
        // the published config value asks for.
        val store = FakeAppUpdateManager(app.activity).apply { setUpdateAvailable(2, AppUpdateType.FLEXIBLE) }
        // Replaces the activity's private appUpdateManager by reflection, so the update flow talks
        // to the fake; this has to happen before the refresher starts.
        ArticleListActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(app.activity, store)

        Firebase.remoteConfig.publish(mapOf("update_info" to "flexible"))
        app.activity.configRefresher.start()
        // The fake's confirmation dialog flag shows that the activity started a flexible flow; the
        // user's acceptance can only be simulated after that.
        app.waitFor("the update flow") { store.isConfirmationDialogVisible }
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        app.waitFor("the update-ready snackbar") { app.textView("En ny version er hentet.") != null }
        app.tap("Genstart")
        app.waitFor("the install") { store.isInstallSplashScreenVisible }
    }
}
