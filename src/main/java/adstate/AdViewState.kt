/*
 * The states a banner slot moves through, which tell the view storage what the slot shows.
 */
package adstate

import dk.jp.android.features.recyclerViewViewStorage.StorageViewState

/**
 * A banner slot's state. ERROR, DISABLED, UNINITIATED and HIDE show no banner (the slot hides);
 * UNINITIATED keeps the background while the first request runs.
 */
enum class AdViewState : StorageViewState {
    UNINITIATED,
    LOADING,
    LOADED,
    HIDE,
    ERROR,
    DISABLED,
}
