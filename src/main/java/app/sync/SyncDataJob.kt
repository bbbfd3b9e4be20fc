package app.sync

/**
 * Synchronizes the repository data for the given [mode].
 */
internal suspend fun ContentRepository.SyncDataJob(mode: FetchMode) =
    syncData(mode, null)
