/*
 * Lets binding code ask a screen to refresh its banner slots.
 */
package refresh

/** A screen whose banner slots refresh when a banner is bound in it. */
interface AdRefreshable {
    fun refresh()
}
