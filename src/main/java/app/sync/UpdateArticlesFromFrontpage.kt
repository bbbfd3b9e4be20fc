package app.sync

/** Syncs the articles from the frontpage for the given fetch mode and label. */
internal class UpdateArticlesFromFrontpage(
    private val repo: FrontpageSyncManager,
    private val fetchMode: FetchMode,
    private val tag: String,
) {
    /**
     * Nothing is caught here; failures reach the launching coroutine's exception handler.
     */
    suspend fun run() {
        repo.updateArticlesFromFrontpage(fetchMode, tag)
    }
}
