package coordinator

/**
 * Prepares lists of list items and cache entries for showing and storing.
 */
object TopImagesUtils {

    /**
     * The items that are present; null when none are left, so callers skip the empty case.
     */
    fun <T : Any> process(items: List<T?>?): List<T>? = items?.filterNotNull()?.takeIf { it.isNotEmpty() }
}
