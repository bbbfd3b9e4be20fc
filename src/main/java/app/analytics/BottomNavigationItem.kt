/*
 * Names the bottom bar entry to highlight on a main screen.
 */
package app.analytics

/**
 * The bottom navigation entries a main screen can select; NONE clears the selection.
 */
enum class BottomNavigationItem {
    FRONTPAGE,
    LATEST_NEWS,
    READING_LIST,
    NONE,
}
