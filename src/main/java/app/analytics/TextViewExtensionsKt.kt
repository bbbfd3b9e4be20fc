/*
 * Removes any text selection from a TextView. GONE views and empty text are skipped, and
 * exceptions are logged to Crashlytics.
 */
package app.analytics

import android.text.Selection
import android.text.SpannableString
import android.widget.TextView
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog

fun TextView.clearTextSelection() {
    if (this.visibility == android.view.View.GONE) return
    if (this.text != null && this.text.isNotEmpty()) {
        try {
            // -1 means no selection, so the text is reset only when one exists, as a
            // SpannableString copy without selection spans.
            if (Selection.getSelectionStart(this.text) != -1) {
                val spannableString = SpannableString(this.text)
                Selection.removeSelection(spannableString)
                this.setText(spannableString, TextView.BufferType.SPANNABLE)
            }
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, "TextViewExtensions", e.fillInStackTrace())
        }
    }
}
