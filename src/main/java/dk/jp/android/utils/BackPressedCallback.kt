/*
 * Sends back presses to a FullscreenDialogFragment's exitFullscreen, and is enabled from creation.
 */
package dk.jp.android.utils

import androidx.activity.OnBackPressedCallback

class BackPressedCallback(
    private val fragment: FullscreenDialogFragment
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        fragment.exitFullscreen()
    }
}
