/*
 * Passed with a section selection to say whether to reload.
 */
package app.articles.binding

/**
 * How a section selection is applied: STANDARD skips a section that is already shown,
 * FORCE_EVEN_IF_SAME reloads it anyway.
 */
enum class SectionChangeType {
    STANDARD,
    FORCE_EVEN_IF_SAME,
}
