/*
 * Formats a date as a relative day label when it falls today or yesterday, and as dd.MM.yyyy
 * otherwise, comparing calendar day and year in the default time zone; any failure is logged and
 * gives null.
 */
package app.analytics

import android.text.format.DateUtils
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.formatRelativeDate(): String? = try {
    val currentTime = System.currentTimeMillis()
    if (this.isTodayOrYesterday(currentTime)) {
        // With DAY_IN_MILLIS as minimum resolution the label is day-granular, such as Today or
        // Yesterday.
        DateUtils.getRelativeTimeSpanString(
            this.time,
            currentTime,
            DateUtils.DAY_IN_MILLIS,
            0
        ).toString()
    } else {
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(this.time)
    }
} catch (e: Exception) {
    "Error parsing relativeDate using $this".also {
        JPLog.logError("Article", it)
        JPLog.logException(Firebase.crashlytics, "Article", e.fillInStackTrace(), it)
    }
    null
}

fun Date.isSameDay(timestamp: Long): Boolean {
    val timestampCalendar = Calendar.getInstance().apply { time = Date(timestamp) }
    val dateCalendar = Calendar.getInstance().apply { time = this@isSameDay }
    return timestampCalendar[Calendar.DAY_OF_YEAR] == dateCalendar[Calendar.DAY_OF_YEAR] &&
            timestampCalendar[Calendar.YEAR] == dateCalendar[Calendar.YEAR]
}

/**
 * Yesterday is found by stepping now back 24 hours, e.g. a date at 23:00 on the 4th against 10:00
 * on the 5th gives the 4th, so it matches.
 */
fun Date.isTodayOrYesterday(timestamp: Long): Boolean =
    isSameDay(timestamp) || isSameDay(timestamp - DateUtils.DAY_IN_MILLIS)
