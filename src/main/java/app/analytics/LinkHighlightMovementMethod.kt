/*
 * Replaces the standard link movement for TextViews. A touched clickable span is highlighted while
 * pressed, and a click fires only when the finger lifts over the same span it went down on.
 * onTouchEvent records the span at ACTION_DOWN and highlights it. At ACTION_UP it hands that span
 * to dispatchLinkClick, which asks the listener given to attachTo first and falls back to the
 * span's own onClick when the listener returns false. Press state lives in the instance, and the
 * added background span is stored as a tag on the view, so several views can share one instance
 * but only one press is tracked at a time.
 */
package app.analytics

import android.graphics.RectF
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import dk.jp.android.R.id as ResId
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import kotlin.math.roundToInt

class LinkHighlightMovementMethod private constructor() : LinkMovementMethod() {
    /**
     * Set by attachTo before the method is attached; the constructor is private, so every instance
     * is created through attachTo.
     */
    private lateinit var onLinkClickListener: (String?) -> Boolean

    /** Whether the background highlight span is currently applied. */
    private var highlighted = false
    /**
     * Holds the hash of the last touched view and is used only to detect a change of view; 0 means
     * no view has been touched yet.
     */
    private var touchedViewHash = 0
    private var pressedSpan: ClickableSpan? = null

    @Suppress("MagicNumber")
    override fun onTouchEvent(textView: TextView, text: Spannable, event: MotionEvent): Boolean {
        // Returns true only when a span was pressed at ACTION_DOWN, so touches outside links fall
        // through to the view; an exception leaves it false.
        var handled = false

        try {
            // turn off auto-linking the first time a view is touched
            if (touchedViewHash != textView.hashCode()) {
                touchedViewHash = textView.hashCode()
                textView.autoLinkMask = 0
            }

            // The span is looked up on every event, but only ACTION_DOWN stores it as the pressed
            // span, and later events compare against that.
            val target = findClickableSpan(textView, text, event)
            if (event.action == MotionEvent.ACTION_DOWN) {
                pressedSpan = target
            }

            val spanPressed = pressedSpan != null

            when (event.action) {
                // Example: down on link A, move onto link B, up on B. Target B differs from
                // pressed A, so no click is dispatched, but the highlight is still cleared.
                MotionEvent.ACTION_UP -> {
                    if (spanPressed && target != null && target == pressedSpan) {
                        dispatchLinkClick(textView, target)
                    }

                    clearPressedState(textView)
                }

                // Moving onto another span keeps the first highlight, because highlightSpan
                // returns early while highlighted is set; moving off every span removes it.
                MotionEvent.ACTION_MOVE -> {
                    if (target != null) {
                        highlightSpan(textView, target, text)
                    } else {
                        removeHighlight(textView)
                    }
                }

                MotionEvent.ACTION_DOWN -> {
                    if (target != null) {
                        highlightSpan(textView, target, text)
                    }
                }

                // Cancel clears the press and reports the event as not handled.
                MotionEvent.ACTION_CANCEL -> {
                    clearPressedState(textView)
                    return false
                }

                else -> return false
            }

            handled = spanPressed

        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, "JPLinkMovementMethod", e.fillInStackTrace())
        }

        return handled
    }

    private fun clearPressedState(widget: TextView) {
        pressedSpan = null
        removeHighlight(widget)
    }

    /**
     * Converts the touch point to layout coordinates by subtracting padding and adding scroll: a
     * touch at x=120 with 16 left padding and no scroll becomes 104. It then finds the line and
     * the character offset and returns the last ClickableSpan there, or null.
     */
    private fun findClickableSpan(
        widget: TextView,
        buffer: Spannable,
        event: MotionEvent
    ): ClickableSpan? {
        var target: ClickableSpan? = null

        try {
            val box = RectF()

            var x = event.x.roundToInt()
            var y = event.y.roundToInt()
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            box.left = layout.getLineLeft(line)
            box.top = layout.getLineTop(line).toFloat()
            box.right = box.left + layout.getLineWidth(line)
            box.bottom = layout.getLineBottom(line).toFloat()

            // getOffsetForHorizontal snaps to the nearest character, so without this bounds check
            // a tap in blank space right of a short line would hit the span at the line's end.
            if (box.contains(x.toFloat(), y.toFloat())) {
                val spans = buffer.getSpans(off, off, ClickableSpan::class.java)
                target = spans.lastOrNull()
            }
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, "JPLinkMovementMethod", e.fillInStackTrace(), "")
        }

        return target
    }

    /**
     * The listener receives the URLSpan's URL, the span's visible text for other spans, or null if
     * no target could be built. Returning true consumes the click; false or an exception lets the
     * span's own onClick run.
     */
    private fun dispatchLinkClick(widget: TextView, clickableSpan: ClickableSpan) {
        val link = LinkTarget.FACTORY.createLinkTarget(widget, clickableSpan)
        try {
            if (onLinkClickListener.invoke(link?.url)) {
                return
            }
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, "JPLinkMovementMethod", e.fillInStackTrace())
        }
        try {
            link?.span?.onClick(widget)
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, "JPLinkMovementMethod", e.fillInStackTrace())
        }
    }

    /**
     * Highlights currently pressed ClickableSpan by putting its background span over it.
     */
    private fun highlightSpan(widget: TextView, clickableSpan: ClickableSpan, buffer: Spannable) {
        // Keeps background spans from stacking, so at most one highlight exists at a time.
        if (highlighted) {
            return
        }

        try {
            highlighted = true
            val spanStart = buffer.getSpanStart(clickableSpan)
            val spanEnd = buffer.getSpanEnd(clickableSpan)

            val highlightSpan = BackgroundColorSpan(widget.highlightColor)
            // The span is kept as a view tag so removeHighlight can remove exactly this instance
            // later.
            buffer.setSpan(highlightSpan, spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            widget.setTag(ResId.highlight_background_span, highlightSpan)
            Selection.setSelection(buffer, spanStart, spanEnd)
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, "JPLinkMovementMethod", e.fillInStackTrace())
        }
    }

    /**
     * Removes background highlight for currently touched ClickableSpan if any.
     */
    private fun removeHighlight(widget: TextView) {
        if (!highlighted) {
            return
        }

        try {
            highlighted = false
            // If the tag is missing or the text isn't Spannable, the cast throws and is logged,
            // with highlighted already reset to false.
            val buffer = widget.text as Spannable
            val highlightedSpan = widget.getTag(ResId.highlight_background_span) as
                BackgroundColorSpan
            buffer.removeSpan(highlightedSpan)
            Selection.removeSelection(buffer)
        } catch (e: Exception) {
            JPLog.logException(Firebase.crashlytics, "JPLinkMovementMethod", e.fillInStackTrace())
        }
    }

    companion object Companion {
        /**
         * Attaches this [android.text.method.MovementMethod] to an array of [android.widget.TextView]s
         * and returns attached instance
         */
        fun attachTo(
            textViews: Array<TextView>,
            clickListener: (String?) -> Boolean
        ): LinkHighlightMovementMethod {
            val method = LinkHighlightMovementMethod()
            method.onLinkClickListener = clickListener

            textViews.forEach {
                it.movementMethod = method
            }

            return method
        }
    }

    /**
     * Pairs the clicked span with the string handed to the listener.
     */
    internal class LinkTarget private constructor(val span: ClickableSpan?, val url: String) {
        companion object FACTORY {
            @Suppress("SwallowedException")
            fun createLinkTarget(widget: TextView, clickableSpan: ClickableSpan?): LinkTarget? {
                var target: LinkTarget? = null

                try {
                    val buffer = widget.text as Spanned
                    // A URLSpan yields its URL; any other ClickableSpan yields the text it covers,
                    // so a span over "Read more" gives "Read more".
                    val urlOrText = if (clickableSpan is URLSpan) {
                        clickableSpan.url
                    } else {
                        buffer.subSequence(
                            buffer.getSpanStart(clickableSpan),
                            buffer.getSpanEnd(clickableSpan)
                        ).toString()
                    }
                    target = LinkTarget(clickableSpan, urlOrText)
                } catch (e: Exception) {
                    JPLog.logException(Firebase.crashlytics, "JPLinkMovementMethod", e.fillInStackTrace(), "")
                }

                return target
            }
        }
    }
}
