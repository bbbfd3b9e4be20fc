package dk.jp.android.features.articleList

import app.RunningApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the main screen shows the stand-in server's front page. */
@RunWith(RobolectricTestRunner::class)
class FrontPageTest {
    @Test
    fun startShowsTheFrontPageFromTheServer() = RunningApp().use { app ->
        app.waitFor("the front page") { app.textView("Container rates fall for the third week") != null }
        assertTrue(app.texts().toString(), app.texts().contains("Offshore wind order book reaches a record"))
    }
}
