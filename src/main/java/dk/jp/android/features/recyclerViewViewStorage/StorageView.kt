/*
 * Contract between stored views and their storage, covering content caching, saving and restoring
 * state around holder changes, lifecycle forwarding and removal.
 */
package dk.jp.android.features.recyclerViewViewStorage

import android.view.View

/**
 * A view kept alive by [ViewStorage] across recycling (web content, banner ads). The storage calls
 * these hooks as the screen resumes, pauses, is torn down, or hands the view to another holder.
 */
interface StorageView {
    /** Keeps the content this view shows; false when the item is not for this kind of view. */
    fun cacheContent(content: StorageViewItem): Boolean

    fun getCachedContent(): StorageViewItem?

    /** Called when the view is handed to a holder again. */
    fun restoreState()

    /** Called when the view goes back into storage. */
    fun saveState()

    /**
     * Drops rendering progress, so the next display renders again.
     */
    fun resetRenderingState()

    fun handleOnResume()

    fun handleOnPause()

    fun handleOnDestroy()

    /** Takes the view off its current parent. */
    fun handleOnRemove()

    fun canBeRecycled(): Boolean

    /**
     * Sets the visibility to GONE when the implementer is a View, and does nothing otherwise.
     */
    fun hide() {
        (this as? View)?.visibility = View.GONE
    }
}
