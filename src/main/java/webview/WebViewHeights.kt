/*
 * An immutable pair of heights for one orientation; a new measurement means a new instance.
 */
package webview

/**
 * A web view's layout height and its last measured height for one orientation (WRAP_CONTENT,
 * -2, until known). The measured height serves as the minimum height when the view is shown again.
 */
class WebViewHeights(private val height: Int, private val measuredHeight: Int) {
    fun height(): Int = height

    fun minimumHeight(): Int = measuredHeight
}
