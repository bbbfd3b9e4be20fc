/*
 * Adapts a content-API article into the frontpage article model. A nullable locked flag is read as
 * locked by default. The conversion copies the id, primary top image, desktop url, breaking and
 * lock markers, teaser and title, and leaves every other field null or default.
 */
package app.analytics

import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.frapi.frontpage.article.FRAPIArticle
import dk.jp.android.entities.frapi.frontpage.article.Markers
import dk.jp.android.entities.frapi.frontpage.article.NativeAppDesign
import dk.jp.android.entities.frapi.frontpage.article.NativeAppUrls

// An article counts as locked unless it is explicitly marked as not locked
val Article?.isLocked: Boolean
    get() {
        return this?.locked != false
    }

// Convert Article to FRAPIArticle
fun Article?.toFrapiArticle(): FRAPIArticle? {
    if (this == null) return null
    // The id comes from the desktop url; if the url is missing or the extracted id is not an
    // integer, the whole conversion yields null rather than an article without an id.
    return desktopUrl?.extractArticleOrAnyId(false)?.toIntOrNull()?.let { id ->
        val primaryTopImage = topImages?.find { it.primary }
        // Only the first top image flagged primary is mapped, with its small and thumb urls; with
        // none the image stays null. Locked is passed as-is, so a null here stays null instead of
        // taking the isLocked default.
        FRAPIArticle(
            null,
            null,
            null,
            id,
            primaryTopImage?.let { topImage ->
                dk.jp.android.entities.frapi.frontpage.article.Image(
                    topImage.imageCaption,
                    null,
                    null,
                    NativeAppUrls(
                        topImage.small?.url,
                        topImage.thumb?.url,
                        null,
                        null
                    )
                )
            },
            null,
            desktopUrl,
            Markers(
                null,
                breakingNews,
                null,
                null,
                isCrossPublishedFinans(),
                null,
                null,
                null,
                null,
                null,
                locked,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
            ),
            NativeAppDesign(),
            null,
            teasers?.frontpage,
            titles?.frontpage
        )
    }
}
