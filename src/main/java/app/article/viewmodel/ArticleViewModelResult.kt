/*
 * Bundles a load state, the loaded article and a tracking flag into one UI state value.
 */
package app.article.viewmodel

import app.analytics.ResultState
import dk.jp.android.entities.capi.article.Article

internal data class ArticleViewModelResult(
    val resultState: ResultState,
    val article: Article? = null,
    val shouldTrack: Boolean = false
) {
    internal companion object {
        /**
         * A null article gives ERROR, otherwise SUCCESSFUL; shouldTrack is copied as passed.
         */
        fun fromArticle(
            article: Article?,
            shouldTrack: Boolean,
        ): ArticleViewModelResult = ArticleViewModelResult(
            resultState = if (article != null) {
                ResultState.SUCCESSFUL
            } else ResultState.ERROR,
            article = article,
            shouldTrack = shouldTrack
        )
    }
}
