/*
 * Function object that logs a non-null throwable to Crashlytics under logTag(), its stack trace
 * reset by fillInStackTrace; null is ignored.
 */
package app.analytics

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import app.config.logTag

object JobAdErrorLogger : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        throwable?.let {
            JPLog.logException(Firebase.crashlytics, logTag(), throwable.fillInStackTrace())
        }
    }
}
