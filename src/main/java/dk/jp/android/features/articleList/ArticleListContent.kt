/*
 * Open, serializable list content holding an optional tag that defaults to null.
 */
package dk.jp.android.features.articleList

import kotlinx.serialization.Serializable

@Serializable
open class ArticleListContent(val tag: String? = null)
