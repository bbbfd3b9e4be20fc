/*
 * Header row in an article list, holding an optional sequence, title, click callback and zone
 * metadata. Its layout type defaults to BLOCK_HEADER and contentId is passed up to
 * ArticleListContent.
 */
package articleList

import app.articles.binding.ArticleListContentLayoutType
import dk.jp.android.entities.frapi.frontpage.ZoneMetadata
import dk.jp.android.features.articleList.ArticleListContent
import app.analytics.nonBlankOrNull

class ArticleListBlockHeaderContent(
    val sequence: Int?,
    title: String?,
    contentId: String? = null,
    val clickHandler: (() -> Unit)? = null,
    val zoneMetadata: ZoneMetadata? = null,
    val articleListContentLayoutType: ArticleListContentLayoutType = ArticleListContentLayoutType.BLOCK_HEADER
) : ArticleListContent(contentId) {
    /**
     * A null title stays null without calling nonBlankOrNull. Only the result of that call is
     * kept, not the raw constructor argument.
     */
    val title: String? = title?.nonBlankOrNull()
}
