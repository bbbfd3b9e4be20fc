/*
 * Subclasses load content by overriding fetchFrontpage or loadArticleList and publish it to
 * resultFlow, which starts in the loading state with no data. syncContent maps a null section to
 * the default id before calling fetchFrontpage. The base fetchFrontpage delegates to
 * loadArticleList, which by default publishes nothing and returns false.
 */
package app.functional

import app.articles2.Resource
import articleList.ArticleListContentMap
import dk.jp.android.features.articleList.ArticleListViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Builds the list content of a section and publishes it, with its loading and error states, on
 * one flow. The front-page getter fills it from the back end's frontpages, the template getter
 * from the content templates.
 */
abstract class ArticleListDataGetter {

    val resultFlow: MutableStateFlow<Resource<ArticleListContentMap>> =
        MutableStateFlow(Resource.loading(null))

    fun articleListFlow(): StateFlow<Resource<ArticleListContentMap>> = resultFlow

    /**
     * Loads the given section (the front page when null); true when a result was published.
     */
    suspend fun syncContent(sectionId: String?): Boolean =
        fetchFrontpage(ArticleListViewModel.orDefault(sectionId))

    open suspend fun fetchFrontpage(sectionId: String): Boolean = loadArticleList(sectionId)

    open suspend fun loadArticleList(templateId: String): Boolean = false
}
