package articleList

import dk.jp.android.entities.frapi.frontpage.FrontpageMetadata
import dk.jp.android.features.articleList.ArticleListContent

/**
 * The extra space between two blocks of a list; it is coloured from the front page's metadata.
 */
class FrontpageMetadataContent(val metadata: FrontpageMetadata?) : ArticleListContent()
