/*
 * Base ItemTouchHelper callback for left swipes with dragging turned off. While a row is swiped it
 * paints a coloured strip over the uncovered area at the right edge and a delete icon centred
 * vertically near that edge, then lets the default drawing move the row. Rows that implement
 * NonSwipeable get no strip or icon. Subclasses still supply onSwiped.
 */
package app.readinglist

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dk.jp.android.R
import kotlin.math.roundToInt

abstract class SwipeToDeleteCallback : ItemTouchHelper.SimpleCallback(
    0,
    ItemTouchHelper.LEFT) {

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean,
    ) {
        if (viewHolder !is NonSwipeable) {
            val background = ColorDrawable()

            val view = viewHolder.itemView

            val itemHeight = (view.bottom - view.top)
            background.apply {
                color = ContextCompat.getColor(recyclerView.context, R.color.article_reading_list_swipe_background) // TODO: define in theme
                // TODO: support RTL
                setBounds(
                    view.right + dX.roundToInt(),
                    view.top,
                    view.right,
                    view.bottom
                )
            }
            background.draw(canvas)

            val deleteIcon =
                AppCompatResources.getDrawable(recyclerView.context, R.drawable.ic_delete_icon_without_circle)

            // If the drawable is missing its size counts as zero and no icon is drawn.
            val intrinsicWidth = deleteIcon?.intrinsicWidth ?: 0
            val intrinsicHeight = deleteIcon?.intrinsicHeight ?: 0

            // Vertically centered icon, with the same margin from the right edge
            val iconMarginVertical = (itemHeight - intrinsicHeight) / 2
            // Example: a row 120 px high with an icon 48 px high gives a margin of 36, so the icon
            // sits 36 px below the row's top and 36 px in from its right edge.
            val top = view.top + iconMarginVertical
            val left = view.right - iconMarginVertical - intrinsicWidth
            val right = view.right - iconMarginVertical
            val bottom = top + intrinsicHeight
            deleteIcon?.apply {
                setBounds(left, top, right, bottom)
                draw(canvas)
            }

        }

        super.onChildDraw(
            canvas,
            recyclerView,
            viewHolder,
            dX,
            dY,
            actionState,
            isCurrentlyActive
        )
    }

    /**
     * Drag directions are 0, so this is not used to reorder rows; it reports a move only for
     * NonSwipeable holders.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
    ): Boolean {
        return viewHolder is NonSwipeable
    }

}
