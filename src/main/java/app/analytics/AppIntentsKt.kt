/*
 * Wraps Android share and device actions for an AppCompatActivity: copying text, opening email,
 * SMS or Messenger composers, checking whether those composers exist, setting screen orientation,
 * and syncing the Firebase Cloud Messaging token and topic subscription. The four sharing
 * functions follow one pattern: a coroutineScope launches work on the main dispatcher, and a
 * cancellable continuation keeps the caller suspended until that work resumes it. Each reports its
 * outcome to onResult as true or false. Failures are caught and logged to Crashlytics through
 * JPLog rather than thrown, and the Firebase helpers return at once and report only through
 * logging listeners.
 */
package app.analytics

import android.content.ClipData
import android.content.ClipboardManager
import dk.jp.android.R
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.messaging.messaging
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

// Runs on the main thread and returns once onResult has been called
suspend fun copyTextToClipboard(
    activity: AppCompatActivity,
    label: String,
    output: Any,
    onResult: suspend (success: Boolean) -> Unit
) {
    // coroutineScope gives the inner launch a parent, so cancelling the caller also cancels the
    // main-thread child, and the function cannot return before that child finishes.
    coroutineScope {
        // The caller stays suspended here until the launched block calls resume, which it does
        // after onResult returns on both the success path and the failure path.
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                try {
                    val clipboard =
                        activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Any output is turned into text with toString, so passing the number 42
                    // copies the string "42".
                    val clip = ClipData.newPlainText(label, output.toString())
                    clipboard.setPrimaryClip(clip)
                    onResult(true)
                } catch (e: Exception) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        activity.getClassSimpleName(),
                        e.fillInStackTrace()
                    )
                    onResult(false)
                }
                // Resuming only after onResult keeps the rule that the function returns once the
                // callback is done; without this call the caller would stay suspended until
                // cancelled.
                continuation.resume(Unit)
            }
            // The handler runs only on cancellation, not on a normal resume, and it logs only when
            // a cause is supplied.
            continuation.invokeOnCancellation {
                if (it != null) JPLog.logException(
                    Firebase.crashlytics,
                    activity.getClassSimpleName(),
                    it.fillInStackTrace()
                )
            }
        }
    }
}

/**
 * Opens the email composer with an empty mailto: address, so the user picks recipients; subject
 * and text travel as extras, with the same suspend-and-resume flow as copyTextToClipboard.
 */
suspend fun sendEmail(
    activity: AppCompatActivity,
    subject: String,
    text: String,
    onResult: suspend (success: Boolean) -> Unit
) {
    coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                try {
                    val emailIntent =
                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
                            putExtra(Intent.EXTRA_SUBJECT, subject)
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                    // If no app handles the intent, startActivity throws
                    // ActivityNotFoundException, which the catch turns into onResult(false);
                    // isEmailAvailable can be checked beforehand.
                    activity.startActivity(emailIntent)
                    onResult(true)
                } catch (e: Exception) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        activity.getClassSimpleName(),
                        e.fillInStackTrace()
                    )
                    onResult(false)
                }
                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation {
                if (it != null) JPLog.logException(
                    Firebase.crashlytics,
                    activity.getClassSimpleName(),
                    it.fillInStackTrace()
                )
            }
        }
    }
}

/**
 * Opens Messenger through its share URI scheme; link may be null and is made into a string before
 * encoding.
 */
suspend fun shareToMessenger(
    activity: AppCompatActivity,
    link: Any?,
    onResult: suspend (success: Boolean) -> Unit
) {
    coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                try {
                    // "$link" turns null into the text "null", and Uri.encode escapes characters
                    // such as &, ? and space so the link stays one query value; for example, a
                    // space becomes %20.
                    val messengerIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("fb-messenger://share?link=${Uri.encode("$link")}")
                    )
                    activity.startActivity(messengerIntent)
                    onResult(true)
                } catch (e: Exception) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        activity.getClassSimpleName(),
                        e.fillInStackTrace()
                    )
                    onResult(false)
                }
                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation {
                if (it != null) JPLog.logException(
                    Firebase.crashlytics,
                    activity.getClassSimpleName(),
                    it.fillInStackTrace()
                )
            }
        }
    }
}

/**
 * Uses the smsto: scheme with no number and passes the message under the sms_body extra, so the
 * user chooses the recipient in the SMS app.
 */
suspend fun sendSms(
    activity: AppCompatActivity,
    body: String,
    onResult: suspend (success: Boolean) -> Unit
) {
    coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                try {
                    val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).apply {
                        putExtra("sms_body", body)
                    }
                    activity.startActivity(smsIntent)
                    onResult(true)
                } catch (e: Exception) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        activity.getClassSimpleName(),
                        e.fillInStackTrace()
                    )
                    onResult(false)
                }
                continuation.resume(Unit)
            }
            continuation.invokeOnCancellation {
                if (it != null) JPLog.logException(
                    Firebase.crashlytics,
                    activity.getClassSimpleName(),
                    it.fillInStackTrace()
                )
            }
        }
    }
}

// Treats the intent as resolvable when the lookup itself fails
private fun AppCompatActivity.canResolveIntent(intent: Intent): Boolean = try {
    // MATCH_ALL asks the package manager to consider all matching components; a non-null
    // ActivityInfo means at least one activity can take the intent.
    intent.resolveActivityInfo(
        packageManager,
        PackageManager.MATCH_ALL
    ) != null
} catch (_: Exception) {
    // Returning true keeps the action on offer; a later startActivity failure is then caught and
    // reported by the matching sharing function.
    true
}

fun AppCompatActivity.isEmailAvailable(): Boolean =
    canResolveIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))

/**
 * Checks the same URI shape that shareToMessenger builds, but with an empty link value.
 */
fun AppCompatActivity.isMessengerAvailable(): Boolean =
    canResolveIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://share?link=")))

fun AppCompatActivity.isSmsAvailable(): Boolean =
    canResolveIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")))

fun AppCompatActivity.lockPortraitOrientation() {
    try {
        // An exception from setting the orientation is logged rather than thrown.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    } catch (e: Exception) {
        JPLog.logException(
            Firebase.crashlytics,
            this.getClassSimpleName(),
            e.fillInStackTrace()
        )
    }
}

fun AppCompatActivity.fetchFcmToken() {
    // The token is fetched asynchronously; this function returns at once, and each of the three
    // listeners only logs the outcome.
    Firebase.messaging.token
        .addOnSuccessListener { token ->
            JPLog.logInfoMessage(
                this.getClassSimpleName(),
                "FCM token: $token"
            )
        }
        .addOnFailureListener { e ->
            JPLog.logException(
                Firebase.crashlytics,
                this.getClassSimpleName(),
                e.fillInStackTrace(),
                "FCM renew token failed"
            )
        }
        .addOnCanceledListener {
            JPLog.logInfoMessage(
                this.getClassSimpleName(),
                "FCM renew token canceled"
            )
        }
}

/**
 * Reads the notification preference and, once an FCM token is available, subscribes to or
 * unsubscribes from the configured topic to match it.
 */
fun AppCompatActivity.updateNotificationSubscriptions() {
    val crashlytics = Firebase.crashlytics
    val prefs = this.getDefaultPreferences()
    val notificationKey =
        getString(R.string.sharedpreferences_notification_key)
    val notificationTopic =
        getString(R.string.firebase_cloud_messages_topic)

    // A missing preference counts as true, so when none is stored the activity subscribes.
    val shouldSubscribe = prefs.getBoolean(notificationKey, true)

    // action is fixed here before any callback runs, so every later log line reports the same
    // direction even if the preference changes meanwhile.
    val action = if (shouldSubscribe) "subscribed" else "unsubscribed"

    // Topic changes start only after a token is obtained; if the token fetch fails or is
    // cancelled, no subscribe or unsubscribe call is made.
    Firebase.messaging.token.addOnSuccessListener {
        try {
            val task = if (shouldSubscribe)
                Firebase.messaging.subscribeToTopic(notificationTopic)
            else
                Firebase.messaging.unsubscribeFromTopic(notificationTopic)

            task
                .addOnSuccessListener {
                    JPLog.logInfoMessage(
                        this.getClassSimpleName(),
                        "FCM $action successfully to $notificationTopic"
                    )
                }
                .addOnFailureListener { exception ->
                    JPLog.logException(
                        crashlytics, this.getClassSimpleName(),
                        exception.fillInStackTrace(), "FCM $action to $notificationTopic failed"
                    )
                }
                .addOnCanceledListener {
                    JPLog.logInfo(
                        this.getClassSimpleName(),
                        "FCM $action to $notificationTopic canceled"
                    )
                }
        } catch (exception: Exception) {
            // Catches an exception thrown synchronously while starting the topic task;
            // asynchronous failures reach the task's own failure listener instead.
            JPLog.logException(
                crashlytics, this.getClassSimpleName(),
                exception.fillInStackTrace(), "FCM $action to $notificationTopic failed"
            )
        }
    }.addOnFailureListener { exception ->
        JPLog.logException(
            crashlytics, this.getClassSimpleName(),
            exception.fillInStackTrace(), "FCM $action getTask failed to get token"
        )
    }.addOnCanceledListener {
        JPLog.logInfoMessage(this.getClassSimpleName(), "FCM $action getTask canceled")
    }
}

/**
 * Starts the intent and logs any exception, such as a missing activity, instead of letting it
 * crash the caller.
 */
fun AppCompatActivity.startActivitySafely(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        JPLog.logException(
            Firebase.crashlytics,
            this.getClassSimpleName(),
            e.fillInStackTrace()
        )
    }
}

/**
 * Hands orientation back to the user's rotation setting, replacing a portrait lock set by
 * lockPortraitOrientation.
 */
fun AppCompatActivity.setScreenOrientation(
    useFullUserRotation: Boolean = false
) {
    // With the default false, SCREEN_ORIENTATION_USER follows the user's preferred rotation; true
    // selects FULL_USER, which allows all four orientations, upside-down portrait included, when
    // rotation is unlocked.
    val requestedOrientation = if (useFullUserRotation) {
        ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    } else {
        ActivityInfo.SCREEN_ORIENTATION_USER
    }

    try {
        this.requestedOrientation = requestedOrientation
    } catch (e: Exception) {
        JPLog.logException(
            Firebase.crashlytics,
            this.getClassSimpleName(),
            e.fillInStackTrace()
        )
    }
}
