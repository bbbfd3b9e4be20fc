/*
 * Maps each adapter position to a stored view and offers bulk calls that forward lifecycle events
 * to every stored view. fetch and recycle bracket a holder's use of a view with restoreState and
 * saveState.
 */
package dk.jp.android.features.recyclerViewViewStorage

/**
 * The stored views of one adapter, keyed by adapter position. A view stays stored while a holder
 * shows it, so it survives recycling and is handed to the next holder for that position.
 */
class ViewStorage {
    /**
     * Holds one view per position. Storing again replaces the old view, and the replaced view gets
     * no callback.
     */
    private val views = mutableMapOf<Int, StorageView>()

    fun store(position: Int, view: StorageView) {
        views[position] = view
    }

    /** The stored view for this position, restored for showing; null when none is stored. */
    fun fetch(position: Int): StorageView? = views[position]?.also { it.restoreState() }

    /** A holder gave the view back: its state is saved and it is kept for the position. */
    fun recycle(position: Int, view: StorageView) {
        view.saveState()
        // Put back even when a view is already stored there, which replaces it.
        views[position] = view
    }

    /** The screen resumed. */
    fun load() {
        views.values.forEach { it.handleOnResume() }
    }

    /** The screen paused. */
    fun stop() {
        views.values.forEach { it.handleOnPause() }
    }

    /** Stored views load their content again (e.g. after a consent change). */
    fun reload() {
        // Views stay stored; only their rendering state is reset.
        views.values.forEach { it.resetRenderingState() }
    }

    /** Takes every view off its parent and forgets them. */
    fun clear() {
        views.values.forEach { it.handleOnRemove() }
        // Cleared only after the loop, so every view gets its removal hook first.
        views.clear()
    }

    /** Destroys every view and forgets them. */
    fun release() {
        views.values.forEach { it.handleOnDestroy() }
        // After release the storage is empty and can be filled again.
        views.clear()
    }
}
