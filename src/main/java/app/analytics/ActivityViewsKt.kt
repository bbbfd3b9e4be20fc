/*
 * Small view helpers: loading and hiding the article list's branding header through Glide on the
 * main thread, letting a snackbar message run longer, and setting a view's background colour.
 */
package app.analytics

import android.content.res.Resources
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import dk.jp.android.databinding.ArticleListBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the section's branding image in the header under the toolbar; a null or blank URL hides it.
 */
suspend fun ArticleListBinding.loadBrandingImage(imageUrl: String?): Unit = withContext(Dispatchers.Main) {
    if (imageUrl.isNullOrBlank()) {
        clearBrandingImage()
    } else {
        // Glide ties the request to the header view, so a later load or clear on the same view
        // replaces this one.
        Glide.with(brandingHeader).load(imageUrl).into(brandingHeader)
        brandingHeader.visibility = View.VISIBLE
    }
}

suspend fun ArticleListBinding.clearBrandingImage(): Unit = withContext(Dispatchers.Main) {
    // Clearing cancels any pending load and releases the image before the header is hidden.
    Glide.with(brandingHeader).clear(brandingHeader)
    brandingHeader.visibility = View.GONE
}

/**
 * Lets a snackbar's message use more than the default two lines.
 */
fun Snackbar.styled(): Snackbar = apply {
    // The text view is looked up by the Material library's id, and nothing changes if it is not
    // found.
    view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.maxLines = 5
}

object ViewLayoutUtils {
    fun setBackgroundColor(resources: Resources, view: View, color: Int) {
        view.setBackgroundColor(color)
    }
}
