/*
 * Adapts a ComponentActivity to AuthListener. While the activity lives, scope and view come from
 * it. Every read of loginLauncher registers a new result callback, and that callback passes the
 * browser's returned intent to the manager's handleIntent. Because only a weak reference is kept,
 * scope falls back to the manager's scope and view to null once the activity is collected.
 */
package app.auth

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import auth.AuthBrowserHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * The AuthListener for an activity handed to login/logout: the browser's answer comes back
 * through the activity's result registry and goes to handleAuthorizationResponse. The activity
 * is held weakly, so the manager may keep this listener.
 */
internal class ActivityAuthListener(
    activity: ComponentActivity,
    private val manager: OAuthAuthManagerCommon,
) : AuthListener {
    private val activityRef = WeakReference(activity)

    /**
     * The manager's scope is the fallback, so work started through this listener still runs after
     * the activity is gone.
     */
    override val scope: CoroutineScope get() = activityRef.get()?.lifecycleScope ?: manager.scope

    override val view: View? get() = activityRef.get()?.window?.decorView

    /** A launcher for one browser round trip; it unregisters itself when the answer arrives. */
    override val loginLauncher: ActivityResultLauncher<Intent>
        get() {
            // Reading loginLauncher after the activity is collected throws rather than returning a
            // launcher with no screen behind it.
            val activity = activityRef.get() ?: throw IllegalStateException("The login screen is gone")
            // lateinit lets the callback refer to the very launcher it is registered as, so it can
            // unregister it.
            lateinit var launcher: ActivityResultLauncher<Intent>
            // The registry's keyed register is not tied to the lifecycle, which is why the
            // callback must unregister by hand. The intent is handled in manager.scope on
            // Dispatchers.Default, so it is not cancelled along with the activity.
            launcher = activity.activityResultRegistry.register(
                "oauth_login",
                ActivityResultContracts.StartActivityForResult(),
            ) { result ->
                launcher.unregister()
                // A cancelled browser still answers with an intent holding the error.
                manager.scope.launch(Dispatchers.Default) { manager.handleIntent(result.data) }
            }
            return launcher
        }

    /**
     * Does nothing unless the activity implements AuthBrowserHost.
     */
    override fun onBrowserNotSupported() {
        (activityRef.get() as? AuthBrowserHost)?.onBrowserMissing()
    }

    override fun launchEndSession(launcher: ActivityResultLauncher<Intent>, redirectUri: Uri?) {
        // The end-session URI opens as a plain VIEW intent; a null redirectUri gives an intent
        // with no data.
        launcher.launch(Intent(Intent.ACTION_VIEW, redirectUri))
    }
}
