package app.functional

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.AuthConstants
import app.articles.binding.ArticleListContentLayoutType
import app.di.AppModule
import app.sync.ArticleRepository
import app.sync.ContentRepository
import app.sync.FetchMode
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
        AuthConstants.use_bff_for_frontpages = true
    }

    @Test
    fun frontPageTemplateGivesTopArticleSectionHeadersAndBanner() {
        val (repository, getter) = build()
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
        assertEquals(6, rows.count { it.layoutType == ArticleListContentLayoutType.LATEST_NEWS_ARTICLE })
    }

    /** The repository and list getter as AppModule builds them with the flag off. */
    private fun build(): Pair<ArticleRepository, ArticleListDataGetter> {
        AuthConstants.use_bff_for_frontpages = false
        val context = ApplicationProvider.getApplicationContext<Context>()
        val module = AppModule()
        val serialization = module.provideSerializationInterface()
        val debugState = module.provideFirebaseProvider(context, serialization, module.provideRemoteConfigSettings())
        val config = module.provideFetchRemoteConfigData(
            debugState,
            module.provideInAppUpdateManager(debugState),
            module.provideStatusMessageHandler(debugState),
            module.provideSubscriptionMatrix(debugState),
        )
        val syncStep = module.provideFirebaseAuthHelper(debugState)
        val device = module.provideDeviceInformation(context, module.provideConsentManagement(context))
        val auth = module.provideAuthManager(context, serialization, module.provideOpenIdConnectConfig(context), device)
        val bffService = module.provideBffService(
            module.provideBffHostProvider(), serialization, syncStep, device, module.provideRoomDatabase(context), auth,
        )
        val repository = module.provideDataRepository(syncStep, debugState, config, bffService)
        assertTrue(repository is ContentRepository)
        return repository to module.provideFrontPageRepository(repository)
    }

    private fun load(getter: ArticleListDataGetter, templateId: String): List<ArticleListContentEntity> {
        assertTrue(onBackground { getter.loadArticleList(templateId) })
        return getter.articleListFlow().value.data!!.articleListContentMap.toSortedMap().values.toList()
    }

    /** Runs [block] off the main thread while the main looper runs what it posts (the menu, the sync's end). */
    private fun <T> onBackground(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return runBlocking { result.await() }
    }
}
