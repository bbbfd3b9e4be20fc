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

/**
 * The AuthListener for an activity handed to login/logout: the browser's answer comes back
 * through the activity's result registry and goes to handleAuthorizationResponse.
 */
internal class ActivityAuthListener(
    private val activity: ComponentActivity,
    private val manager: OAuthAuthManagerCommon,
) : AuthListener {
    override val scope: CoroutineScope get() = activity.lifecycleScope

    override val view: View? get() = activity.window?.decorView

    override val loginLauncher: ActivityResultLauncher<Intent> by lazy {
        activity.activityResultRegistry.register(
            "oauth_login",
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            // A cancelled browser still answers with an intent holding the error.
            manager.scope.launch(Dispatchers.Default) { manager.handleIntent(result.data) }
        }
    }

    override fun onBrowserNotSupported() {
        (activity as? AuthBrowserHost)?.onBrowserMissing()
    }

    override fun launchEndSession(launcher: ActivityResultLauncher<Intent>, redirectUri: Uri?) {
        launcher.launch(Intent(Intent.ACTION_VIEW, redirectUri))
    }
}
