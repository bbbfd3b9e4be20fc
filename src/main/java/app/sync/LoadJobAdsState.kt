package app.sync

import dk.jp.common.JPLog

/** Fetch the job ads and publish them to jobAdsFlow. */
internal class LoadJobAdsState(
    private val fetchMode: FetchMode,
    private val tag: String,
    private val repo: BaseArticleRepository,
) {
    suspend fun run() {
        JPLog.logDebug("SYNC_DEBUG_LOG", "syncData($fetchMode, $tag), before internalGetJobAds($fetchMode).")
        val jobAds = repo.loadJobAds(fetchMode)
        // Replaces the previous value; collectors see nothing new until loadJobAds returns.
        repo.jobAdsFlow.value = jobAds
    }
}
