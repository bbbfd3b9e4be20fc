/*
 * Reads remote config entries whose keys start with a fixed prefix and decodes each into a
 * OneTimeDialog. It keeps only dialogs inside their start/end window that the dismissed store
 * still allows, and shows them one at a time, highest priority first. fetchAndShowDialogs builds
 * that ordered iterator and hands it to showDialogs. Each dialog's dismiss listener records the
 * dismissal and calls showDialogs again on the same iterator, so the next dialog waits for the
 * previous one to close. A companion-object flag guards against overlapping fetches across all
 * instances.
 */
package app.config

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.AuthConstants
import dk.jp.android.R.string as StringResources
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.remoteconfig.get
import dk.jp.android.entities.remoteConfig.OneTimeDialog
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import app.firebase.FirebaseProvider
import app.serialization.SerializationInterface
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

class OneTimeMessageManager(
    private val serializationInterface: SerializationInterface,
    private val firebaseProvider: FirebaseProvider,
    private val configRefresher: ConfigRefresher
) {
    private val crashlytics = Firebase.crashlytics
    /**
     * Answers whether a uuid may still be shown and records uuids whose dialog was dismissed; read
     * while filtering and written from the dismiss listener.
     */
    private val dismissedStore = OneTimeDialogStore()

    /**
     * Both bounds are exclusive and must parse: a dialog whose start or end is missing or
     * malformed yields false and is never shown.
     */
    private fun isWithinDateRange(dialog: OneTimeDialog): Boolean {
        val now = Date()
        val hasStarted = parseDate(dialog.start)?.before(now) == true
        val hasNotEnded = parseDate(dialog.end)?.after(now) == true
        return hasStarted && hasNotEnded
    }

    private fun parseDate(dateString: String?): Date? {
        return try {
            // Minute precision, read in the device's default locale and time zone.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
            dateFormat.parse(dateString ?: "")
        } catch (e: Exception) {
            // A null or malformed string is logged and becomes null, which isWithinDateRange
            // treats as outside the window.
            JPLog.logException(Firebase.crashlytics, logTag(), e, "")
            null
        }
    }

    /**
     * coroutineScope waits for the launched child, so this returns once the first dialog has been
     * shown or skipped, or nothing qualified; later dialogs follow on their own from dismiss
     * listeners.
     */
    suspend fun fetchAndShowDialogs(
        articleListActivityRef: WeakReference<AppCompatActivity>
    ) = coroutineScope {
        val errorHandler = CoroutineExceptionHandler { _, throwable ->
            JPLog.logException(crashlytics, logTag(), throwable, "fetch failed: ")
            fetchInProgress.set(false)
        }

        launch(Dispatchers.Default + errorHandler) {
            // A fetch proceeds only while the shared flag is clear, and raises it before touching
            // remote config.
            if (!fetchInProgress.get()) {
                fetchInProgress.set(true)
                try {
                    // When the refresh reports false, nothing is shown this round.
                    if (configRefresher.fetchRemoteConfigs()) {
                        val config = firebaseProvider.remoteConfig()
                        // The sequence is lazy until sortedByDescending, which collects every
                        // surviving dialog; priorities 3, 1, 2 come out as 3, 2, 1.
                        config
                            .getKeysByPrefix("one_time_message")
                            .asSequence()
                            .filterNot { key ->
                                // skip the privacy policy message when Usercentrics is enabled
                                AuthConstants.usercentricsEnabled && key == "one_time_message_privacypolicy"
                            }
                            .map { key ->
                                config[key].asString()
                            }
                            .mapNotNull { message ->
                                val tag = logTag()
                                val serializer = serializationInterface
                                if (serializer !is SerializationInterface) {
                                    throw IllegalArgumentException().fillInStackTrace()
                                }
                                val json = serializer.json
                                var parsedDialog: OneTimeDialog? = null
                                // Blank values and values that fail to decode yield null and are
                                // dropped by mapNotNull.
                                if (message.isNotBlank()) {
                                    try {
                                        parsedDialog = json.decodeFromString<OneTimeDialog>(message)
                                    } catch (e: Exception) {
                                        JPLog.logException(crashlytics, tag, e, "")
                                    }
                                }
                                parsedDialog
                            }
                            .filter { dialog ->
                                isWithinDateRange(dialog)
                            }
                            .filter { dialog ->
                                dismissedStore.shouldShowDialog(dialog.uuid)
                            }
                            .sortedByDescending { dialog: OneTimeDialog -> dialog.priority }
                            .iterator().also { dialogIterator ->
                                // recursive block for showing each dialog individually/sequentially
                                withContext(Dispatchers.IO) {
                                    // Only the first dialog is driven from here; the iterator
                                    // carries the remaining ones to later showDialogs calls.
                                    showDialogs(dialogIterator, articleListActivityRef)
                                }
                            }
                    }
                } catch (e: Exception) {
                    // Failures from the refresh or the pipeline are logged, not rethrown, so the
                    // flag is still cleared below.
                    JPLog.logInfoMessage(logTag(), "Failed to fetch statusMessage: $e")
                }
            }
            // Runs whether or not any dialog was shown.
            fetchInProgress.set(false)
        }
    }

    /**
     * Each call consumes at most one element of the shared iterator. The result is Unit when the
     * iterator is empty or the activity is still referenced, and null when the weak reference has
     * been cleared.
     */
    private suspend fun showDialogs(
        iterator: Iterator<OneTimeDialog>,
        articleListActivityRef: WeakReference<AppCompatActivity>
    ): Unit? = coroutineScope {
        // Suspends until the launched child resumes it, which happens right after the dialog is
        // shown or skipped, not after it is dismissed.
        suspendCancellableCoroutine<Unit?> { cont ->
            launch(Dispatchers.IO) {
                if (iterator.hasNext()) {
                    val oneTimeDialog = iterator.next()
                    // only show the message while an ArticleListActivity is in the foreground (asked on the
                    // main thread, so an activity still being launched has resumed by then)
                    val result = withContext(Dispatchers.Main) { articleListActivityRef.get()?.let { activity ->
                        if (activity is ArticleListActivity &&
                            activity.isActivityResumed.get()
                        ) {
                            withContext(Dispatchers.Main) {
                                AlertDialog.Builder(activity)
                                    .setTitle(oneTimeDialog.title)
                                    .setMessage(oneTimeDialog.body)
                                    .setPositiveButton(activity.getString(StringResources.okay_button), null)
                                    .setCancelable(false)
                                    .setOnDismissListener { dialogInterface ->
                                        dismissedStore.markDialogDismissed(oneTimeDialog.uuid)
                                        // show the next dialog, launched on the IO dispatcher (in a scope of its own:
                                        // the one around the dialog has completed by the time it is dismissed)
                                        CoroutineScope(Dispatchers.IO).launch {
                                            // Consumes the next element; once the iterator is
                                            // exhausted that call resumes with Unit and the chain
                                            // ends.
                                            showDialogs(iterator, articleListActivityRef)
                                        }
                                    }
                                    .show()
                            }
                        }
                    } }
                    cont.resume(result)
                } else {
                    cont.resume(Unit)
                }
            }
            // Logs the cause when the waiting caller is cancelled.
            cont.invokeOnCancellation { cause ->
                if (cause != null) {
                    JPLog.logException(crashlytics, logTag(), cause)
                }
            }
        }
    }

    companion object {
        /**
         * Held in the companion object, so one flag is shared by every instance in the process.
         */
        private val fetchInProgress = AtomicBoolean(false) // Static variable to track ongoing fetches
    }
}
