/*
 * A linear layout manager whose scrolling can be switched off through a flag, and which refuses to
 * scroll a child into view when the child's focused view is a TextView. Both
 * requestChildRectangleOnScreen overloads share that focus guard, so the list holds still when,
 * for example, an EditText inside a row gains focus.
 */
package dk.jp.android.features.articleView

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ModifyScrollabilityLayoutManager(context: Context) : LinearLayoutManager(context) {

    /**
     * When false, both directions report unscrollable, whatever the orientation; super still
     * decides when true.
     */
    var isScrollable = true

    override fun canScrollVertically(): Boolean = isScrollable && super.canScrollVertically()

    override fun canScrollHorizontally(): Boolean = isScrollable && super.canScrollHorizontally()

    /**
     * Returning false without calling super leaves the list where it is instead of scrolling the
     * focused row into view.
     */
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
    ): Boolean = isFocusNotOnText(child) &&
        super.requestChildRectangleOnScreen(parent, child, rect, immediate)

    /**
     * A child that is not a ViewGroup, or has no focused child, passes the guard because null is
     * not a TextView; only the direct focused child is checked.
     */
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean = isFocusNotOnText(child) &&
        super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)

    // A child whose focused view is a TextView is not scrolled into view
    fun isFocusNotOnText(view: View) = !(view as? ViewGroup)?.focusedChild.run { this is TextView }
}
