/*
 * Computes a DiffUtil diff between two list snapshots and sends the resulting insert, remove, move
 * and change notifications to the receiving adapter, so only changed rows are redrawn.
 */
package app.analytics

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

interface AdapterDiffing {
    fun RecyclerView.Adapter<*>.dispatchDiff(
        old: List<Any?>,
        new: List<Any?>,
        compare: (Any?, Any?) -> Boolean
    ) {
        // Runs synchronously on the calling thread with move detection on; compare decides item
        // identity, while equals decides whether a matched item needs a rebind.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = old.size

            override fun getNewListSize(): Int = new.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return compare.invoke(old[oldItemPosition], new[newItemPosition])
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return old[oldItemPosition] == new[newItemPosition]
            }
        })
        diff.dispatchUpdatesTo(this)
    }
}
