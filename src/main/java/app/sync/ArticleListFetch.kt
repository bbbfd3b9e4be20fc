package app.sync

import dk.jp.android.entities.capi.template.ArticleListTemplate
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resolves an article list template by [key] and resumes [continuation] with it.
 *
 * When the template is not cached yet, the content is fetched and its
 * templates are added to the cache before looking it up again.
 */
internal suspend fun ContentRepository.articleListFetch(
    key: String,
    continuation: CancellableContinuation<ArticleListTemplate?>
) {
    // A cache hit resumes and returns early without fetching.
    var template = TemplateCache.getTemplate(this, key)
    if (template != null) {
        continuation.resume(template)
        return
    }
    try {
        val templates = fetchContent(FetchMode.OFFLINE_WITH_FALLBACK).first
        templates.forEach { template ->
            articleListTemplates[template.idString] = template
        }
    } catch (exception: Exception) {
        // A fetch failure is only logged; the second lookup still runs and may resume with null.
        JPLog.logException(crashlytics, tag, exception.fillInStackTrace())
    }

    // Looks up again after the fetch; null if the template is still missing.
    template = TemplateCache.getTemplate(this, key)
    continuation.resume(template)
}
