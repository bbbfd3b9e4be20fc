/*
 * Returns a trimmed copy of a Spanned. Leading, then trailing, whitespace and U+00A0 are deleted
 * from a SpannableStringBuilder copy, so spans on the kept text remain.
 */
package app.analytics

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog

/** Strips leading/trailing whitespace and NO-BREAK SPACE (U+00A0). */
fun Spanned.trimSpanned(): Spanned {
    return try {
        val builder = SpannableStringBuilder(this)
        val len = builder.length
        var start = 0
        while (start < len && (builder[start].isWhitespace() || builder[start] == '\u00A0')) {
            start++
        }
        if (start == len) {
            SpannableStringBuilder()
        } else {
            if (start > 0) {
                builder.delete(0, start)
            }
            // The end index is measured after the leading deletion, since that shifts every index.
            var end = builder.length
            while (end > 0 && (builder[end - 1].isWhitespace() || builder[end - 1] == '\u00A0')) {
                end--
            }
            if (builder.length > end) {
                builder.delete(end, builder.length)
            }
            builder
        }
    } catch (e: Exception) {
        // On any exception the error is logged and the original, untrimmed text is returned.
        JPLog.logException(Firebase.crashlytics, "Spanned.trimSpanned()", e.fillInStackTrace(), "failed to trim Spanned: ")
        this
    }
}
