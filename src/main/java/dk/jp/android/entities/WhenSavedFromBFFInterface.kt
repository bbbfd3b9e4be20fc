/*
 * Lets shared code read or stamp the fetch time on any entity type.
 */
package dk.jp.android.entities

/**
 * An entity that carries the time (epoch milliseconds) it was fetched from the back end; the
 * fetch code stamps it on each decoded object.
 */
interface WhenSavedFromBFFInterface {
    var whenSavedFromBFF: Long?
}
