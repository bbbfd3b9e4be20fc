package app.articles2

/**
 * An entity known by a numeric id and by the string id it was stored under.
 */
interface ArticleIdentifiable {
    var id: Int
    var idString: String
}

/** The id the article is opened and marked read by: its stored string id, else its number. */
fun ArticleIdentifiable.toArticleId(): String = ArticleMapper.keyOf(this)

/** The article's id as it is logged (crash keys, analytics); empty without an article. */
fun getArticleIdentifier(article: ArticleIdentifiable?): String = article?.toArticleId() ?: ""
