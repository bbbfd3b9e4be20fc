/*
 * Front-page row whose item view hosts one stored view. The holder reads and sets that view
 * through the host and forwards content to it.
 */
package dk.jp.android.features.recyclerViewViewStorage

import android.view.View
import frontpage.blocks.BlockViewHolder

/**
 * Front-page list row hosting a stored view (banner ads); its item view is a [StorageViewHost].
 */
class StorageContentHolder(view: View) : BlockViewHolder(view), StorageViewHolder {
    /**
     * Null when the item view is not a host, which makes every member below do nothing.
     */
    private val host: StorageViewHost? get() = itemView as? StorageViewHost

    override var recyclerViewViewStorageView: StorageView?
        get() = host?.getStorageView()
        set(value) {
            // Setting null leaves the current hosted view in place.
            value?.let { host?.setStorageView(it) }
        }

    /** The content is kept by the hosted view, which the storage binds when it creates it. */
    fun bind(content: RecyclerViewViewStorageContentInterface) {
        recyclerViewViewStorageView?.cacheContent(content)
    }

    /**
     * The position is not used. The view is taken off its parent before it is handed back.
     */
    override fun detachStorageView(position: Int, onDetached: (StorageView) -> Unit) {
        recyclerViewViewStorageView?.let {
            it.handleOnRemove()
            onDetached(it)
        }
    }

    override fun resetView() {
        // Unlike detachStorageView, this hands the removed view to no one.
        recyclerViewViewStorageView?.handleOnRemove()
    }
}
