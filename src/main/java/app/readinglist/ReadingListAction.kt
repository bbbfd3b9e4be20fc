/*
 * Two declarations: the action enum, and a marker interface with no members that rows implement.
 */
package app.readinglist

/**
 * What a reading-list request did or tried to do; picks the texts of its error sheets.
 */
enum class ReadingListAction {
    ADD,
    REMOVE,
    CLEAR
}

/**
 * Marks a reading-list row that the swipe-to-delete callback draws no delete background for.
 */
interface NonSwipeable
