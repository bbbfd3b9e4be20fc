/*
 * Contract for a row frame that holds one stored view and renders content in a given state.
 */
package dk.jp.android.features.recyclerViewViewStorage

/**
 * A frame inside a list row that hosts one stored view (JPWebContentFrame, JPBannerAdContentFrame).
 */
interface StorageViewHost {
    fun getStorageView(): StorageView?

    fun setStorageView(storageView: StorageView)

    /**
     * The banner view passes its per-orientation ad state here; content may be null.
     */
    fun bindContent(content: StorageViewItem?, viewState: StorageViewState)
}

/** The state a stored view is shown in (e.g. an ad's loading state). */
interface StorageViewState
