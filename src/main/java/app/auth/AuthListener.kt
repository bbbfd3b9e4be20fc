/*
 * Lists what a login or logout needs from the screen it runs from: a scope, a view, a launcher for
 * the browser, and callbacks for a missing browser and for ending the session.
 */
package app.auth

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.CoroutineScope

/**
 * The screen a login or logout runs from: it launches the browser and gets the result back.
 */
interface AuthListener {
    val scope: CoroutineScope

    val view: View?

    val loginLauncher: ActivityResultLauncher<Intent>

    fun onBrowserNotSupported()

    fun launchEndSession(launcher: ActivityResultLauncher<Intent>, redirectUri: Uri?)
}
