/*
 * Lets an adapter move a stored view between rows without knowing the concrete holder type.
 */
package dk.jp.android.features.recyclerViewViewStorage

/**
 * A holder whose row hosts a stored view; the adapter hands the view over on attach and takes it
 * back on detach.
 */
interface StorageViewHolder {
    /**
     * Null when the row hosts no stored view.
     */
    var recyclerViewViewStorageView: StorageView?

    /** Takes the hosted view off the row and gives it to [onDetached]. */
    fun detachStorageView(position: Int, onDetached: (StorageView) -> Unit)

    /** Drops the hosted view so the next bind attaches it afresh. */
    fun resetView()
}
