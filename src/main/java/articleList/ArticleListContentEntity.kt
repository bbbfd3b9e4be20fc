package articleList

import app.articles.binding.ArticleListContentLayoutType
import dk.jp.android.features.articleList.ArticleListContent

/**
 * Public read-only views of the constructor values; equality and copy use the private properties.
 */
data class ArticleListContentEntity(
    val articleListContent: ArticleListContent,
    val layoutType: ArticleListContentLayoutType
) {
    val content: ArticleListContent
        get() = articleListContent

    val layout: ArticleListContentLayoutType
        get() = layoutType
}
