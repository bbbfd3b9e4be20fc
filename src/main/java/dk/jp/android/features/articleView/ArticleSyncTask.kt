package dk.jp.android.features.articleView

import data.FetchSource
import kotlin.time.TimeSource
import kotlin.time.TimedValue
import ui.MutableValue

internal class ArticleSyncTask(
    private val model: ArticleViewModel,
    private val articleId: String,
    private val sync: suspend (() -> Unit) -> Unit
) {
    suspend fun run() {
        model.run {
            // Times only the online fetch.
            val startTime = TimeSource.Monotonic.markNow()
            dataRepository.getArticle(articleId, FetchSource.ONLINE).also {
                // A 2.5 s fetch exceeds the 2 s timeout and goes to sync, while a 1.5 s fetch is
                // emitted directly.
                val (appliedArticle, waitTime) = TimedValue(it, startTime.elapsedNow())
                // A null result leaves the current state untouched.
                appliedArticle?.run {
                    // Nothing to do when the shown article is already up to date
                    stateFlow.value.article?.let { currentArticle ->
                        if (!currentArticle.hasArticleBeenUpdated(appliedArticle.lastModified)) return
                    }

                    // Slow responses are handed to the sync callback instead of being applied directly
                    if (waitTime > timeout) sync(ArticleStatePublisher(this@ArticleSyncTask.model, appliedArticle))
                    else stateFlow.emit(MutableValue.fromArticle(appliedArticle, false))
                }
            }
        }
    }
}
