package app.article.blocks

import app.analytics.nonBlankOrNull
import dk.jp.android.entities.capi.article.Article
import org.jsoup.Jsoup

internal class ArticleAuthorsBlock(article: Article): ContentItem {
    override val viewType: Int = 12
    val imageUrl: String? = article.partner?.imageUrl
    // The brand may contain markup, so only its plain text is kept
    val brand: String? = article.maerke?.nonBlankOrNull()?.let { brand ->
        Jsoup.parse(brand).text().trim().nonBlankOrNull()
    }
    /**
     * Blank bylines become null, so one null check covers both missing and empty.
     */
    val byline: String? = article.alternativeByline?.nonBlankOrNull()

    /**
     * Null when the article has no publish data.
     */
    val authors = article.publishData?.authors
}
