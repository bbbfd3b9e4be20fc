package app.analytics

import com.google.android.material.snackbar.Snackbar
import dk.jp.android.features.articleList.ArticleListActivity

/**
 * A snackbar on the activity's coordinator layout (duration in milliseconds or a Snackbar
 * constant); null while the activity has no layout.
 */
fun ArticleListActivity.createSnackbar(message: CharSequence, duration: Int): Snackbar? =
    coordinatorLayout?.let { Snackbar.make(it, message, duration) }

fun Snackbar.withBackgroundColor(color: Int): Snackbar = apply { view.setBackgroundColor(color) }
