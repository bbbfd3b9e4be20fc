package app.analytics

/**
 * The entries that are present; null when the list is missing or nothing is left.
 */
fun <T : Any> validItems(items: List<T?>?): List<T>? = items?.filterNotNull()?.takeIf { it.isNotEmpty() }
