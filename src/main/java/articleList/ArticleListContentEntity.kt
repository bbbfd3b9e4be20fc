package articleList

import app.articles.binding.ArticleListContentLayoutType
import dk.jp.android.features.articleList.ArticleListContent

/**
 * content and layout are read-only second names of the constructor values; equality and copy use
 * the constructor values.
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
