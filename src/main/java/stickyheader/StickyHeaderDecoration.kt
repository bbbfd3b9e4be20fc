/*
 * Draws a pinned header after the list's rows have been drawn. It finds the header position for
 * the top row, inflates a header view or reuses one, lets the adapter bind and colour it, and
 * measures it to the list's width. It then draws it shifted up when the next header reaches its
 * bottom edge. One header view is cached across frames for as long as the layout id stays the
 * same.
 */
package stickyheader

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.R
import java.lang.ref.WeakReference

/**
 * Draws the block header of the topmost row over the top of the list, so the block's title stays
 * in sight while its rows scroll; the next block's header pushes it up. What to draw comes from
 * the adapter through [StickyHeaderInterface].
 */
class StickyHeaderDecoration(private val stickyHeader: StickyHeaderInterface) : RecyclerView.ItemDecoration() {

    /**
     * The cached header view and the layout id it was inflated from; headerFor reuses it while the
     * id is unchanged.
     */
    private var headerView: View? = null
    private var headerLayout = 0

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // An empty list has no child at index 0, so nothing is drawn.
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        // A row that is being removed or is not yet bound has no adapter position.
        if (topPosition == RecyclerView.NO_POSITION) return

        val contentPosition = stickyHeader.findContentPosition(topPosition)
        if (contentPosition == -1) return

        val header = headerFor(parent, stickyHeader.getHeaderLayout(contentPosition))
        // Binding happens on every frame and before the visibility check, so the adapter sees the
        // current header even while it is hidden.
        stickyHeader.updateStickyHeader(WeakReference(header), contentPosition)
        stickyHeader.getHeaderColor(contentPosition)?.let(header::setBackgroundColor)
        stickyHeader.getHeaderTextColor(contentPosition)?.let { color ->
            header.findViewById<TextView>(R.id.title_view)?.setTextColor(color)
        }
        // A null answer counts as hidden, the same as false.
        if (stickyHeader.isHeaderVisible() != true) return

        layoutHeader(parent, header)

        // The row under the header's bottom edge; when it is the next header, it pushes this one up.
        val contactChild = (0 until parent.childCount)
            .map { parent.getChildAt(it) }
            .firstOrNull { it.bottom > header.height && it.top <= header.height }
        val contactPosition = contactChild?.let { parent.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
        // Example: with a 48 px header and the next header's top at 30 px, the offset is 30 − 48 =
        // −18, so this header moves up 18 px. The header row itself (contactPosition ==
        // contentPosition) never pushes.
        val offset = if (contactChild != null && contactPosition != RecyclerView.NO_POSITION &&
            contactPosition != contentPosition && stickyHeader.isHeader(contactPosition)
        ) {
            (contactChild.top - header.height).coerceAtMost(0)
        } else {
            0
        }

        // save and restore keep the translation from reaching later drawing on the same canvas.
        canvas.save()
        canvas.translate(0f, offset.toFloat())
        header.draw(canvas)
        canvas.restore()
    }

    private fun headerFor(parent: RecyclerView, layout: Int): View {
        val current = headerView
        if (current != null && headerLayout == layout) return current
        return LayoutInflater.from(parent.context).inflate(layout, parent, false).also {
            headerView = it
            headerLayout = layout
        }
    }

    private fun layoutHeader(parent: ViewGroup, header: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        // getChildMeasureSpec applies the header's own layout params inside the list's padding, so
        // a MATCH_PARENT header gets the list's width minus its padding.
        val childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, header.layoutParams.width)
        val childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, header.layoutParams.height)
        header.measure(childWidth, childHeight)
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
    }
}
