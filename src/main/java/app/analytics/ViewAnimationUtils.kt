/*
 * Fades a view's alpha to fully opaque or transparent, over 200 ms by default; visibility is not
 * changed.
 */
package app.analytics

import android.view.View

fun View.fadeIn(duration: Long = 200) {
    this.animate()
        .alpha(1f)
        .setDuration(duration)
        .start()
}

fun View.fadeOut(duration: Long = 200) {
    this.animate()
        .alpha(0f)
        .setDuration(duration)
        .start()
}
