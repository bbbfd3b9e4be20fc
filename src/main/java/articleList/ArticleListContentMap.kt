package articleList

import app.articles.binding.isArticleContent

/**
 * Entities keyed by their position in the list; pageNumber and label are nullable, and columnCount is stored without
 * checks.
 */
class ArticleListContentMap(
    val articleListContentMap: Map<Int, ArticleListContentEntity>,
    val pageNumber: Int?,
    val columnCount: Int,
    val label: String?
) {
    // Number of the entities whose layout is article content
    fun countVisibleContents(): Int =
        articleListContentMap.values.filter { it.layout.isArticleContent() }.size
}
