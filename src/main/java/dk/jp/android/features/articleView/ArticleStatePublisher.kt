/*
 * Replaces the model's state with a given article, built with updateState false, whenever the sync
 * function invokes it.
 */
package dk.jp.android.features.articleView

import dk.jp.android.entities.capi.article.Article
import ui.MutableValue

internal class ArticleStatePublisher(private val model: ArticleViewModel, private val article: Article) :
    () -> Unit {
    override fun invoke() = model.run {
        stateFlow.value = MutableValue.fromArticle(article, false)
    }
}
