/*
 * Lists every row kind an article list can hold: headers, several article layouts, banner ads and
 * job ads.
 */
package app.articles.binding

/**
 * The row types of an article list; each picks its own layout and holder in ArticleListAdapter.
 */
enum class ArticleListContentLayoutType {
    BLOCK_HEADER_FRAPI_ZONE,
    LATEST_NEWS_BLOCK_HEADER,
    BANNER_AD,
    BLOCK_HEADER,
    BLOCK_HEADER_EXTRA_SPACE,
    BLOCK_HEADER_SECTION,
    DAILY_LIVE_CONTENT_ARTICLE,
    JOB_AD,
    LATEST_NEWS_ARTICLE,
    LATEST_NEWS_FRAPI_ARTICLE,
    MOST_READ_FRAPI_ARTICLE,
    STANDARD_ARTICLE,
    STANDARD_FRAPI_ARTICLE,
    TOP_ARTICLE,
    TOP_FRAPI_ARTICLE
}
