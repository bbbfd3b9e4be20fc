/*
 * The contract the sticky header decoration calls on every frame. It maps the top row to its
 * header position, then asks for that header's layout, colours and visibility, and has the adapter
 * bind the header view.
 */
package stickyheader

import android.view.View
import java.lang.ref.WeakReference

/**
 * What a list adapter tells the sticky block header drawn over its list: where the headers are,
 * which layout and colours the current one has, and whether it shows.
 */
interface StickyHeaderInterface {

    /** Position of the header at or above rowPosition, or -1 when there is none. */
    fun findContentPosition(rowPosition: Int): Int

    /**
     * Returns a layout id; a change of id makes the decoration inflate a new header view.
     */
    fun getHeaderLayout(rowPosition: Int): Int

    fun isHeader(position: Int): Boolean

    fun getHeaderColor(contentPosition: Int): Int?

    fun getHeaderTextColor(contentPosition: Int): Int?

    fun isHeaderVisible(): Boolean?

    /** Binds the header view for contentPosition; returns the header state code. */
    fun updateStickyHeader(headerReference: WeakReference<View>, contentPosition: Int): Int

    /** True only for the first caller after the content was (re)set. */
    fun consumeFirstLoad(): Boolean
}
