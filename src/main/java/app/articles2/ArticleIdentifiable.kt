/*
 * Both ids are mutable, so an entity's key can change after it is created.
 */
package app.articles2

/**
 * An entity known by a numeric id and by the string id it was stored under.
 */
interface ArticleIdentifiable {
    var id: Int
    var idString: String
}
