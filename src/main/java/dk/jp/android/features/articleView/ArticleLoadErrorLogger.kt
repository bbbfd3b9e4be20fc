/*
 * Handles cancellation of the article load continuation by logging a non-null cause to Crashlytics
 * under the model's log tag.
 */
package dk.jp.android.features.articleView

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import common.LogTags
import dk.jp.common.JPLog

internal class ArticleLoadErrorLogger(private val model: ArticleViewModel) : (Throwable?) -> Unit {
    override operator fun invoke(cause: Throwable?) {
        cause?.let {
            JPLog.logException(Firebase.crashlytics, LogTags.tagOf(model), it)
        }
    }
}
