/*
 * Gives each list range its own bullet span with the standard gap width.
 */
package article.html

import android.text.style.BulletSpan

/**
 * List bullets in the given colour.
 */
class BulletSpanFactory(private val color: Int) : SpanFactory {
    override fun create(): Any = BulletSpan(BulletSpan.STANDARD_GAP_WIDTH, color)
}
