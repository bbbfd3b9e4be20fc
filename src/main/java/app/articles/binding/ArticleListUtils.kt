/*
 * Holds the adapter's log tag and a check for which layout types are article rows.
 */
package app.articles.binding

import app.articles.binding.ArticleListContentLayoutType.*

val TAG: String = ArticleListAdapter::class.java.simpleName

/**
 * True for the eight article row types; headers, ads and extra space give false.
 */
fun ArticleListContentLayoutType.isArticleContent() = when(this) {
    LATEST_NEWS_ARTICLE, DAILY_LIVE_CONTENT_ARTICLE, LATEST_NEWS_FRAPI_ARTICLE, MOST_READ_FRAPI_ARTICLE,
    STANDARD_ARTICLE, STANDARD_FRAPI_ARTICLE, TOP_ARTICLE, TOP_FRAPI_ARTICLE -> true
    else -> false
}
