/*
 * Publishes one-time dialog entries into Remote Config, starts the app and answers each dialog,
 * checking which titles appear and in what order. Each entry is a JSON string holding a uuid, a
 * title, a body, a start/end window and a priority. The uuid is prefixed with a value that is
 * random per run. After each test all four keys are republished as empty strings.
 */
package app.config

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.RunningApp
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** One-time dialogs from Remote Config: shown at start while inside their date window, each once. */
@RunWith(RobolectricTestRunner::class)
class OneTimeDialogTest {
    /**
     * Random per test instance and prefixed to every uuid, so no two runs publish the same dialog
     * id.
     */
    private val run = UUID.randomUUID().toString()
    private val keys = listOf("one_time_message_a", "one_time_message_b", "one_time_message_c", "one_time_message_d")

    @After
    fun unpublish() = Firebase.remoteConfig.publish(keys.associateWith { "" })

    @Test
    fun aDialogInsideItsDateWindowShowsOnce() {
        Firebase.remoteConfig.publish(
            mapOf(
                keys[0] to dialog("a", "Planned maintenance tonight", -1, 1),
                keys[1] to dialog("b", "An old notice", -2, -1),
                keys[3] to dialog("d", "Important: new terms", -1, 1, priority = 2),
            ),
        )
        // One after another, the higher priority first; the one past its window not at all.
        RunningApp().use { app ->
            assertEquals(listOf("Important: new terms", "Planned maintenance tonight"), answerDialogs(app))
        }

        // A later config change: the next start shows only the new dialog.
        Firebase.remoteConfig.publish(mapOf(keys[2] to dialog("c", "A new app version", -1, 1)))
        // The first three dialogs were answered in the previous start and only c is new, so
        // single() fails if any earlier dialog shows again.
        RunningApp().use { app -> assertEquals("A new app version", answerDialogs(app).single()) }
    }

    /** Waits for the start's one-time dialogs, presses OK on each and returns their titles. */
    private fun answerDialogs(app: RunningApp): List<String> {
        // Only AlertDialogs still showing count, because answered ones stay in Robolectric's
        // shown-dialogs list after they close.
        fun shown() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }
        app.waitFor("a one-time dialog") { shown().isNotEmpty() }
        val titles = mutableListOf<String>()
        // Dialogs appear one after another, so the loop repeats until none is showing after the
        // idle pause.
        while (shown().isNotEmpty()) {
            val dialog = shown().first()
            // The title is taken as the first non-blank text in the dialog's view tree, in child
            // order.
            titles += texts(dialog.window!!.decorView).first()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            app.waitFor("the dialog to close") { !dialog.isShowing }
            // 20 rounds of 50 ms sleep plus idling give about one second for the app to show the
            // next dialog; without this pause the loop could end between two dialogs.
            repeat(20) { Thread.sleep(50); app.idle() }
        }
        assertTrue(titles.toString(), titles.isNotEmpty())
        return titles
    }

    /**
     * Collects non-blank TextView texts depth-first; other leaf views contribute nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The dialog as Remote Config carries it, its window [fromDays]..[toDays] around now. */
    private fun dialog(id: String, title: String, fromDays: Int, toDays: Int, priority: Int = 1): String {
        // Minute precision in the default locale. For example, fromDays -1 and toDays 1 give a
        // window from this minute yesterday to this minute tomorrow, which contains now, while
        // -2..-1 ends a day ago.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
        fun day(n: Int) = format.format(Date(System.currentTimeMillis() + n * 86_400_000L))
        // The id and title are inserted into the JSON unescaped, so they must not contain quotes
        // or backslashes.
        return """{"uuid":"$run-$id","title":"$title","body":"Details.","start":"${day(fromDays)}","end":"${day(toDays)}","priority":$priority}"""
    }
}
