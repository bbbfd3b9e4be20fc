/*
 * identify and describe both go through keyOf, so every caller gets the same key.
 */
package app.articles2

/**
 * The key an identifiable entity (article, service page, list template) is cached under: the
 * string id it was stored under, or its numeric id when that is blank.
 */
object ArticleMapper {
    /**
     * A blank idString falls back to the number: an idString of spaces with id 42 gives "42".
     */
    fun keyOf(item: ArticleIdentifiable): String = item.idString.ifBlank { item.id.toString() }

    fun identify(item: ArticleIdentifiable): String = keyOf(item)

    /** How an entity is named in log messages: its key, or "null" without one. */
    fun describe(item: ArticleIdentifiable?): String = item?.let { keyOf(it) } ?: "null"
}
