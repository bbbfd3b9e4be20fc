package app.article.holders

import android.graphics.Color
import android.view.View
import java.util.Random

/**
 * Alpha runs from 0 to 255, and each colour channel is random in 0..255. The receiver is returned
 * so calls can be chained.
 */
fun View.applyRandomBackground(alpha: Int): View {
    val random = Random()
    setBackgroundColor(
        Color.argb(
            alpha,
            random.nextInt(256),
            random.nextInt(256),
            random.nextInt(256)
        )
    )
    return this
}

/**
 * Runs [action] on a long press; its result tells whether the press was consumed.
 */
fun View.attachLongPressHelper(action: () -> Boolean) {
    setOnLongClickListener { action() }
}
