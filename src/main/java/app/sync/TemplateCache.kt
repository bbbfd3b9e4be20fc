/*
 * Reads list templates straight from the repository's in-memory map; a missing key yields null.
 */
package app.sync

import dk.jp.android.entities.capi.template.ArticleListTemplate

/** Looks up the list templates a [ContentRepository] holds in memory. */
internal object TemplateCache {
    fun getTemplate(repository: ContentRepository, key: String): ArticleListTemplate? =
        repository.articleListTemplates[key]
}
