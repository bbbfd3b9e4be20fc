/*
 * Content that builds its own long-lived view, which the storage keeps instead of the row.
 */
package dk.jp.android.features.recyclerViewViewStorage

import android.content.Context

/**
 * Content whose view is built once and kept in [ViewStorage] (web content, banner ads).
 */
interface StorageViewItem {
    /**
     * Null means this content builds no view.
     */
    fun createView(selectedContext: Context): StorageView?
}

/** The list adapter's name for the same content kind. */
typealias RecyclerViewViewStorageContentInterface = StorageViewItem
