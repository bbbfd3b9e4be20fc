package app.analytics

import android.view.View

/**
 * true shows a view, false removes it from the layout.
 */
fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.GONE
