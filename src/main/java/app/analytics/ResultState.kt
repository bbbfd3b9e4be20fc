/*
 * Drives what a screen shows while its content loads.
 */
package app.analytics

/**
 * Load state of a screen's content: loading, shown, or failed.
 */
enum class ResultState {
    LOADING,
    SUCCESSFUL,
    ERROR
}
