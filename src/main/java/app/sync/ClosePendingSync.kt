package app.sync

/** Closes the repository's pending sync. */
internal class ClosePendingSync(
    private val repo: BaseArticleRepository,
) {
    /**
     * Nothing is caught here; failures from close() reach the caller.
     */
    suspend fun run() {
        repo.pendingSync.close()
    }
}
