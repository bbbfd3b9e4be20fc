/*
 * Drives sign-in against StandInServer with the running app. The tests cover the login round trip
 * through AppAuth, the unpaid access answer that locks an article, a held answer that survives a
 * failed refresh, the no-access sheet for gifting, logout ending the device session, and token
 * refresh without a session. startApp points the login URL at the server and waits for the front
 * page; installBrowser registers a browser package so AppAuth can find one.
 */
package app.auth

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import app.RunningApp
import app.onBackground
import dk.jp.android.features.articleList.ArticleListViewModel
import dk.jp.android.utils.JPBottomSheetDialogFragment
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import net.openid.appauth.AuthorizationManagementActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/** Sign-in, access rights, device session and token refresh against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The login URL is a global system property, so it is cleared after each test.
     */
    @After
    fun forgetSignInServer() {
        System.clearProperty("login.url")
    }

    @Test
    fun loginReachesTheSignInServerAndComesBackSignedOut(): Unit = startApp(withBrowser = true).use { app ->
        val auth = authManager(app)
        // The login intent is ready once the discovery document has come from the sign-in server.
        app.waitFor("the sign-in server's discovery") { prefs(app).getString("browser_packagename", null) != null }
        // Login is tapped until the sign-in screen opens: after other test classes a first tap may start nothing.
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // On each poll it opens the drawer if the login entry is not visible, taps it, and takes
        // the next activity started for a result; polling stops once there is one.
        app.waitFor("the sign-in screen") {
            if (app.textView("Log ind") == null) openDrawer(app)
            app.tap("Log ind")
            shadowOf(app.activity).nextStartedActivityForResult?.also { request = it } != null
        }

        // AppAuth's screen opens the browser on the sign-in server's authorization page.
        val signIn = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request!!.intent).setup()
        // The activity that AppAuth starts next carries the URI of the authorization page.
        val page = shadowOf(signIn.get()).nextStartedActivity.data!!
        assertTrue(page.toString(), page.toString().startsWith("${app.baseUrl}/auth/realms/"))
        // The browser follows the server's answer back to the app's redirect URI.
        val back = (URL(page.toString()).openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false }.getHeaderField("Location")
        // The Location header, read with redirects turned off, is handed back to AppAuth's
        // activity as the response intent a browser redirect would deliver.
        signIn.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app.activity, Uri.parse(back))).resume()
        val answer = shadowOf(signIn.get())
        // Passes that result to the app's activity for the original request, which completes
        // AppAuth's round trip.
        shadowOf(app.activity).receiveResult(request!!.intent, answer.resultCode, answer.resultIntent)

        // Uses fixed idling rather than waitFor, because the test checks that the user stays
        // signed out.
        repeat(20) { app.idle(); Thread.sleep(50) }
        assertFalse(auth.userAccessFlow().value.isLoggedIn)
        openDrawer(app)
        assertNotNull("still offers login: ${app.texts()}", app.textView("Log ind"))
    }

    @Test
    fun accessAfterStartIsTheServersUnpaidAnswerAndLocksTheArticle(): Unit = startApp().use { app ->
        app.tap("Offshore wind order book reaches a record")
        // Either paywall text is accepted, whichever one the locked article shows to a signed-out
        // user.
        app.waitFor("the paywall") { app.textView("Denne artikel kræver et abonnement.") != null || app.textView("Log ind for at læse artiklen.") != null }
        with(authManager(app).userAccessFlow().value) {
            // The server's unpaid answer must set none of the access flags.
            assertFalse(grantAccess || grantAccessLight || hasGiftAccess || hasReadingListAccess || hasIPAccess)
        }
    }

    @Test
    fun aFailedRefreshKeepsTheAccessAnswerHeld(): Unit = startApp().use { app ->
        val access = (authManager(app) as OAuthAuthManagerCommon).getAccessState()
        // The held answer is captured only after the first one has arrived.
        app.waitFor("the server's access answer") { access.getStateFlow().value.accessManagementResponse != null }
        val held = access.getStateFlow().value.accessManagementResponse
        // With the server stopped the refresh cannot succeed, which is the case being tested.
        StandInServer.stop()
        onBackground { access.refreshSession(Tokens(accessToken = null, idToken = null), false) }
        repeat(10) { app.idle() }
        assertEquals(held, access.getStateFlow().value.accessManagementResponse)
    }

    @Test
    fun giftOfALockedArticleShowsTheNoAccessSheet(): Unit = startApp().use { app ->
        app.tap("Offshore wind order book reaches a record")
        app.waitFor("the article's gift button") {
            // Scrolls every list to its end on each poll, since the gift button sits at the bottom
            // of the article.
            app.lists().forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }
            app.textView("Giv artiklen") != null
        }
        app.tap("Giv artiklen")
        app.waitFor("the no-access sheet") {
            // The sheet is found among the fragments by its text, because dialogs sit in their own
            // window, outside the activity's view tree.
            app.activity.supportFragmentManager.fragments.filterIsInstance<JPBottomSheetDialogFragment>()
                .any { sheet -> sheet.view?.let { app.texts(it) }.orEmpty().contains("Kun for abonnenter.") }
        }
    }

    @Test
    fun logoutEndsTheDeviceSessionAndResetsAccess(): Unit = startApp().use { app ->
        prefs(app).edit().putString("watchUserSessionId", "device-session-7").commit()
        val auth = authManager(app)
        val common = auth as OAuthAuthManagerCommon
        // No browser on this device: once the discovery is in, the login intent has failed.
        app.waitFor("the browser failure") { !onBackground { common.awaitAuthorizationReady() } }
        // Kept for an identity check: a new state object after logout shows that the stored tokens
        // were reset.
        val tokens = common.stateStore.current
        onBackground { auth.logout(WeakReference(app.activity)) }
        // StandInServer records the session ids that were ended; this waits for the id stored
        // above.
        app.waitFor("the device session's end") { "device-session-7" in StandInServer.endedSessions }
        app.waitFor("the stored tokens' reset") { common.stateStore.current !== tokens }
        with(auth.userAccessFlow().value) { assertFalse(isLoggedIn || grantAccess) }
    }

    @Test
    fun tokenRefreshWithoutASessionGivesNoTokens(): Unit = startApp().use { app ->
        val tokens = onBackground { authManager(app).refreshToken() }
        // The ?. calls let a null result pass as well as a Tokens with both fields null.
        assertNull(tokens?.accessToken)
        assertNull(tokens?.idToken)
    }

    private fun startApp(withBrowser: Boolean = false): RunningApp {
        System.setProperty("login.url", StandInServer.start())
        if (withBrowser) installBrowser()
        return RunningApp().also { app ->
            app.waitFor("the front page") { app.textView("Offshore wind order book reaches a record") != null }
        }
    }

    /**
     * Takes the auth manager from the activity's view model, the same instance the screen uses.
     */
    private fun authManager(app: RunningApp): AuthManager = ViewModelProvider(app.activity)[ArticleListViewModel::class.java].authManager

    /**
     * The auth_browser preferences hold the browser package once discovery is done; the login test
     * polls for it.
     */
    private fun prefs(app: RunningApp) = app.activity.getSharedPreferences("auth_browser", Context.MODE_PRIVATE)

    private fun openDrawer(app: RunningApp) {
        (app.views { it is DrawerLayout }.first() as DrawerLayout).openDrawer(GravityCompat.START, false)
        // Idling lets the drawer's contents lay out before the test searches its texts.
        repeat(10) { app.idle() }
    }

    /** A browser on the device, as AppAuth looks for one: a package whose activity views http and https links. */
    private fun installBrowser() {
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<Context>()
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        val packages = shadowOf(context.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = browser.packageName
            signatures = arrayOf(Signature("0102"))
            applicationInfo = ApplicationInfo().apply { packageName = browser.packageName }
        })
        packages.addActivityIfNotPresent(browser)
        // Both the DEFAULT and BROWSABLE categories are added, so an implicit view intent for a
        // web link resolves to this activity.
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }
}
