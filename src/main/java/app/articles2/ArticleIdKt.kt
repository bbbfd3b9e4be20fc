/*
 * Two entry points to the same key; both delegate to ArticleMapper.
 */
package app.articles2

/**
 * The id an article is opened, bookmarked and logged by: the key it is cached under.
 */
fun ArticleIdentifiable.toArticleId(): String = ArticleMapper.keyOf(this)

fun getArticleIdentifier(article: ArticleIdentifiable): String = ArticleMapper.identify(article)
