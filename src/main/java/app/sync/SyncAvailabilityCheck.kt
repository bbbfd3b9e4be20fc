package app.sync

import dk.jp.common.NetworkConnectivityMonitor

/** If FetchMode != OFFLINE and the device is connected, sync the frontpage. */
internal class SyncAvailabilityCheck(
    private val fetchMode: FetchMode,
    private val repo: BaseArticleRepository,
) {

    suspend fun run() {
        // Offline mode never reaches the network, and nothing is synced while disconnected.
        if (fetchMode != FetchMode.OFFLINE) {
            if (NetworkConnectivityMonitor.isConnected()) {
                repo.bffService.syncFrontpage()
            }
        }
    }
}
