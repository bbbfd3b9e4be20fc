/*
 * Supplies log tags, either fixed or taken from an object's runtime class.
 */
package common

/** Log tags shared by files that have no class of their own to name. */
object LogTags {
    fun gemius(): String = "GemiusTracker"

    /** The simple class name of [owner]. */
    fun tagOf(owner: Any): String = owner.javaClass.simpleName
}
