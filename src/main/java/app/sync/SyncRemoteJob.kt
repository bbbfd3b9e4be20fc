package app.sync

import dk.jp.common.NetworkConnectivityMonitor

/**
 * Runs the remote frontpage sync unless [mode] is offline or there is no connection.
 */
internal suspend fun ContentRepository.syncRemote(mode: FetchMode) {
    // Offline mode or no connection skips the remote sync without reporting anything.
    if (mode != FetchMode.OFFLINE && NetworkConnectivityMonitor.isConnected()) {
        bffService.syncFrontpage()
        // The job ads the template lists end with come from the back end too.
        LoadJobAdsState(mode, "syncRemote", this).run()
    }
}
