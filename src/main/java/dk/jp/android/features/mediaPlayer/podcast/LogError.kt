/*
 * Function object that logs a non-null throwable to Crashlytics through JPLog, tagged with the
 * service's log tag, and ignores null errors.
 */
package dk.jp.android.features.mediaPlayer.podcast

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import app.config.logTag

class LogError(private val service: PodcastService) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        error?.let {
            JPLog.logException(
                Firebase.crashlytics,
                service.logTag(),
                it,
            )
        }
    }
}
