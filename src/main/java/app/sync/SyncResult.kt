/*
 * Lists the six results a sync or fetch can end with, from success to ignored.
 */
package app.sync

/** Outcome of a sync or fetch. */
enum class SyncResult {
    OK,
    CACHE,
    NO_NET,
    GENERAL_ERROR,
    TIMEOUT,
    IGNORED
}
