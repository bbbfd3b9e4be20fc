/*
 * Lets browser flows call back into their activity. openUrl is a member extension, so it can only
 * be called on a CustomTabsIntent where the host is in scope.
 */
package auth

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.browser.customtabs.CustomTabsIntent

/**
 * The activity that hosts browser flows: custom tabs, the update flow's launcher, and the dialog
 * shown when no usable browser is installed.
 */
interface AuthBrowserHost {
    val updateLauncher: ActivityResultLauncher<IntentSenderRequest>

    fun CustomTabsIntent.openUrl(uri: Uri)

    fun onBrowserMissing()
}
