/*
 * Builds the repository and list getter through AppModule with use_bff_for_frontpages false,
 * syncs, then loads a template by id and reads the getter's flow. load sorts the content map by
 * key to get row order, so row 0 is the entry with the smallest key. tearDown sets the flag back
 * to true. The flag must be set before the module builds anything, which build takes care of.
 */
package app.functional

import app.onBackground
import app.repositoryFromAppModule
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.AuthConstants
import app.articles.binding.ArticleListContentLayoutType
import app.di.AppModule
import app.sync.ArticleRepository
import app.sync.ContentRepository
import app.sync.FetchMode
import app.sync.SyncResult
import articleList.ArticleListBlockHeaderContent
import articleList.ArticleListContentEntity
import dk.jp.android.entities.capi.article.Article
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The template (CAPI) flavour: with use_bff_for_frontpages off, AppModule builds ContentRepository
 * and the template list getter; a sync reads the Firestore stand-in (stubs/server), and the front
 * page and latest news are built from their templates.
 */
@RunWith(RobolectricTestRunner::class)
class TemplateListTest {
    @After
    fun tearDown() {
        // FrontpageSyncManagerTest asserts the flag is true, so leaving it false would break later
        // tests in the same process.
        AuthConstants.use_bff_for_frontpages = true
    }

    @Test
    fun frontPageTemplateGivesTopArticleSectionHeadersAndBanner() {
        val (repository, getter) = build()
        // The sync result is not asserted here; the rows loaded afterwards show whether the sync
        // filled the repository.
        onBackground { repository.syncData(FetchMode.ONLINE_WITH_FALLBACK, null) }

        val rows = load(getter, "frontpage_free")

        assertEquals(ArticleListContentLayoutType.TOP_ARTICLE, rows[0].layoutType)
        assertEquals(10001, (rows[0].articleListContent as Article).id)
        assertTrue(rows.any { it.layoutType == ArticleListContentLayoutType.BANNER_AD })
        assertEquals(
            listOf("Energy", "Shipping"),
            rows.filter { it.layoutType == ArticleListContentLayoutType.BLOCK_HEADER_SECTION }
                .map { (it.articleListContent as ArticleListBlockHeaderContent).title },
        )
    }

    @Test
    fun latestNewsTemplateGroupsArticlesUnderDateHeaders() {
        val (repository, getter) = build()
        onBackground { repository.syncData(FetchMode.ONLINE_WITH_FALLBACK, null) }

        val rows = load(getter, "latestnews")

        assertEquals(ArticleListContentLayoutType.LATEST_NEWS_BLOCK_HEADER, rows[0].layoutType)
        // Counts only article rows; date headers and other row types are excluded.
        assertEquals(6, rows.count { it.layoutType == ArticleListContentLayoutType.LATEST_NEWS_ARTICLE })
    }

    @Test
    fun aSyncIgnoredWhileAnotherHoldsTheMethodLeavesItHeld() {
        val repository = build().first as ContentRepository
        // Claims the sync method first, as a running sync would, so the syncData call that follows
        // finds it taken.
        assertTrue(repository.trySetSyncMethod(FetchMode.ONLINE_WITH_FALLBACK))
        assertEquals(SyncResult.IGNORED, onBackground { repository.syncData(FetchMode.ONLINE_WITH_FALLBACK, null) })
        // The method is still held after the refused sync, so an IGNORED call neither clears nor
        // replaces it.
        assertEquals(FetchMode.ONLINE_WITH_FALLBACK, repository.getSyncMethodFlow().value)
    }

    /** The repository and list getter as AppModule builds them with the flag off. */
    private fun build(): Pair<ArticleRepository, ArticleListDataGetter> {
        // Set before the module is constructed, since the module's choice of implementation
        // depends on it.
        AuthConstants.use_bff_for_frontpages = false
        val module = AppModule()
        val repository = repositoryFromAppModule(module)
        // Fails early, with a clear message, if the flag did not lead to ContentRepository.
        assertTrue(repository is ContentRepository)
        return repository to module.provideArticleListDataGetter(repository)
    }

    private fun load(getter: ArticleListDataGetter, templateId: String): List<ArticleListContentEntity> {
        // loadArticleList must report success before the flow is read; data!! then fails at once
        // if the value is still null.
        assertTrue(onBackground { getter.loadArticleList(templateId) })
        // toSortedMap orders rows by their map keys, which the assertions treat as display order.
        return getter.articleListFlow().value.data!!.articleListContentMap.toSortedMap().values.toList()
    }
}
