/*
 * A plain enum whose values cover lookups, changes, emptiness checks and three kinds of failure.
 */
package app.readinglist

/** Outcome of a reading-list lookup or change. */
enum class LoadResult {
    IS_IN_READING_LIST,
    IS_NOT_IN_READING_LIST,
    ADDED,
    REMOVED,
    CLEARED,
    IS_EMPTY,
    IS_NOT_EMPTY,
    FAILED,
    UNAUTHORIZED,
    MISSING_INTERNET_CONNECTION
}
