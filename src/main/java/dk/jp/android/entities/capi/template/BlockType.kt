/*
 * Enumerates the kinds of block a template can contain, plus UNKNOWN.
 */
package dk.jp.android.entities.capi.template

/**
 * The kind of a template block, read from BlockItem.type.
 */
enum class BlockType {
    RECOMMENDATION_LIST,
    ARTICLE_LIST,
    TRACKING_INFO,
    JOB_AD_LIST,
    BANNER,
    UNKNOWN
}
