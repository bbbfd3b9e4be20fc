/*
 * Checks relative date formatting against the system clock: old dates use the dd.MM.yyyy form, and
 * the same-day check needs a matching year as well as a matching day.
 */
package app.analytics

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs with a plain Application, so the app's own start-up code does not run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DateFormatUtilsTest {
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun olderDatesUseTheDayMonthYearForm() {
        val old = Date(System.currentTimeMillis() - 10 * day)
        assertEquals(SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(old), old.formatRelativeDate())
    }

    @Test
    fun sameDayNeedsTheSameYear() {
        val now = System.currentTimeMillis()
        assertTrue(Date(now).isTodayOrYesterday(now))
        assertTrue(Date(now - day).isTodayOrYesterday(now))
        // This date falls on roughly the same day of the year one year earlier, so a check that
        // ignored the year would match it.
        assertFalse(Date(now - 365 * day).isSameDay(now))
        assertFalse(Date(now - 2 * day).isTodayOrYesterday(now))
    }
}
