/*
 * Waits for the front page, then opens the debug screen by calling the activity's debug page
 * handler directly. It enters article number 10005, applies it and waits until the article view
 * shows that article's headline.
 */
package dk.jp.android.features.debug

import android.view.View
import android.widget.EditText
import app.RunningApp
import dk.jp.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The debug screen (its drawer entry is off in the build): it opens an article by its number. */
@RunWith(RobolectricTestRunner::class)
class DebugScreenTest {
    @Test
    fun debugScreenOpensAnArticleByItsNumber() = RunningApp().use { app ->
        app.waitFor("the front page") { app.lists().isNotEmpty() }
        app.activity.onDebugPageSelected("DEBUG")
        // The number field being shown proves that the debug screen replaced the front page.
        app.waitFor("the debug screen") { app.activity.findViewById<View>(R.id.number_input)?.isShown == true }
        app.activity.findViewById<EditText>(R.id.number_input).setText("10005")
        app.activity.findViewById<View>(R.id.apply_number_button).performClick()
        app.waitFor("the article") {
            // The article view must be the screen that is shown, and it must hold the headline of
            // article 10005.
            app.activity.isArticleViewShown() && app.textView("New fuel rules take effect next month") != null
        }
    }
}
