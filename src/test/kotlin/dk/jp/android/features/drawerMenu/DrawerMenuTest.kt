package dk.jp.android.features.drawerMenu

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.lifecycle.ViewModelProvider
import app.RunningApp
import app.auth.OAuthAuthManagerCommon
import app.onBackground
import app.sync.FetchMode
import com.google.android.material.navigation.NavigationView
import dk.jp.android.R
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.articleList.ArticleListViewModel
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.GrantTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The drawer: the stand-in server's menu, a section opening its list, a service page opening. */
@RunWith(RobolectricTestRunner::class)
class DrawerMenuTest {
    @Test
    fun drawerListsTheMenuSectionsAndASectionOpensItsList() = RunningApp().use { app ->
        tapInDrawer(app, "Shipping")
        // The front page shows both; the Shipping list only the first.
        app.waitFor("the Shipping list") {
            app.textView("Port congestion eases in northern Europe") != null && app.textView("Offshore wind order book reaches a record") == null
        }
    }

    @Test
    fun drawerOpensAServicePage() = RunningApp().use { app ->
        tapInDrawer(app, "About the app")
        app.waitFor("the service page") { app.texts().any { it.contains("News about shipping and energy, every day.") } }
    }

    @Test
    fun aDrawerBuiltForASignedInUserOffersLogout(): Unit = RunningApp().use { app ->
        app.waitFor("the front page") { app.lists().isNotEmpty() }
        // The same ViewModelProvider as the activity uses, so this is the activity's own view
        // model and auth manager.
        val auth = ViewModelProvider(app.activity)[ArticleListViewModel::class.java].authManager
        // The user holds tokens from a sign-in; the next access refresh tells the app.
        val config = AuthorizationServiceConfiguration(Uri.parse("${app.baseUrl}/auth"), Uri.parse("${app.baseUrl}/token"))
        val request = TokenRequest.Builder(config, "app").setGrantType(GrantTypeValues.REFRESH_TOKEN).setRefreshToken("r").build()
        (auth as OAuthAuthManagerCommon).stateStore.current.update(TokenResponse.Builder(request).setAccessToken("a").build(), null)
        // Each refresh publishes twice (refreshing, then the answer); when the answer equals the held one, the app's
        // collector can miss the pair and tell its screens nothing, so the test refreshes until they are told.
        app.waitFor("the signed-in state") {
            // Every poll that still sees the user signed out starts another refresh, so the wait
            // ends on the first state that reports logged in.
            auth.userAccessFlow().value.isLoggedIn.also { if (!it) onBackground { auth.refreshAccessRights() } }
        }
        // A new screen builds its drawer for the first time. Each sync hands the menu to the drawer that listens then;
        // the screen's own start may sync before its drawer listens, so the test pulls to refresh until it is there.
        val screen = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        val menu = screen.get().findViewById<NavigationView>(R.id.navigation).menu
        app.waitFor("the new drawer's menu") {
            (menu.size() > 1).also { if (!it) onBackground { screen.get().refreshData(FetchMode.ONLINE) } }
        }
        // In a signed-in drawer the first menu item is the logout entry.
        assertEquals("Log ud", menu.getItem(0).title.toString())
        // This activity was built outside RunningApp, so it is paused, stopped and destroyed here.
        screen.pause().stop().destroy()
    }

    /** Opens the drawer over the front page and taps the menu entry titled [title]. */
    private fun tapInDrawer(app: RunningApp, title: String) {
        app.waitFor("the front page") { app.lists().isNotEmpty() }
        // Opens the start drawer without animation, so it is open at once.
        app.activity.getBinding()!!.drawerLayout.openDrawer(GravityCompat.START, false)
        val drawer = app.activity.findViewById<View>(R.id.navigation)
        // Searches only inside the navigation view for a TextView with exactly this title, so
        // front-page text with the same words is never matched.
        fun entry() = app.views(drawer) { it is TextView && it.text.toString() == title }.firstOrNull()
        app.waitFor("\"$title\" in the drawer") { entry() != null }
        var view: View? = entry()
        // The title sits in a text view that is not clickable; climbing to the first clickable
        // ancestor reaches the row that handles the tap.
        while (view != null && !view.isClickable) view = view.parent as? View
        assertTrue(view!!.performClick())
        // Runs the work the tap posted before the caller starts waiting.
        app.idle()
    }
}
