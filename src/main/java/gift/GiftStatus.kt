/*
 * The four outcomes a gift request can report to its caller.
 */
package gift

/** Outcome of a gift request. */
enum class GiftStatus {
    SUCCESSFUL,
    FAILED,
    UNAUTHORIZED,
    MISSING_INTERNET_CONNECTION
}
