/*
 * Wraps Android Log behind a switch taken from BuildConfig.DEBUG. In debug builds each call writes
 * to logcat, falling back to the "JPLog" tag when the tag is null. In other builds the calls stay
 * silent, except logException, which reports to Crashlytics instead. All functions sit in the
 * companion object, so callers need no instance.
 */
package dk.jp.common

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dk.jp.android.BuildConfig

public class JPLog {
    companion object {
        public fun logDebug(tag: String?, message: String, exception: Throwable? = null) {
            if (enableLogging) {
                if (exception != null) {
                    Log.d(tag ?: defaultTag, message, exception)
                } else {
                    Log.d(tag ?: defaultTag, message)
                }
            }
        }

        public fun logError(tag: String?, message: String, exception: Throwable? = null) {
            if (enableLogging) {
                Log.e(tag ?: defaultTag, message, exception)
            }
        }

        public fun logInfo(tag: String?, message: String, exception: Throwable? = null) {
            if (enableLogging) {
                Log.i(tag ?: defaultTag, message, exception)
            }
        }

        /**
         * In debug builds the throwable goes only to logcat, joined to the message by a newline:
         * with the default message "" and a throwable message of "Timeout", the logged text is
         * "\nTimeout". Otherwise a non-null Crashlytics instance gets any non-blank message as a
         * log line, then the recorded exception. A null instance drops both.
         */
        public fun logException(
            crashlytics: FirebaseCrashlytics?,
            tag: String?,
            throwable: Throwable,
            message: String = ""
        ) {
            if (enableLogging) {
                logDebug(tag, "$message\n${throwable.message}", throwable)
            } else {
                crashlytics?.let {
                    if (!message.isBlank()) {
                        it.log(message)
                    }
                    it.recordException(throwable)
                }
            }
        }

        public fun logInfoMessage(tag: String?, message: String, exception: Throwable? = null) {
            if (enableLogging) {
                Log.i(tag ?: defaultTag, message, exception)
            }
        }

        private const val defaultTag: String = "JPLog"
        private val enableLogging: Boolean = BuildConfig.DEBUG
    }
}
