/*
 * Fragment helpers: the host activity cast, null when the fragment is detached or hosted by
 * another activity, and an activity start that logs any exception to Crashlytics instead of
 * throwing.
 */
package app.analytics

import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog

// Common utility functions for all fragments
fun Fragment.getArticleListActivity(): ArticleListActivity? =
    activity as? ArticleListActivity

fun Fragment.getClassSimpleName(): String = this.javaClass.simpleName

fun Fragment.startActivitySafely(intent: Intent) {
    try {
        this.startActivity(intent)
    } catch (e: Exception) {
        JPLog.logException(Firebase.crashlytics, getClassSimpleName(), e.fillInStackTrace())
    }
}
