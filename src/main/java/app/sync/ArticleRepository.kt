package app.sync

import dk.jp.android.entities.capi.article.Article
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.android.entities.jobAds.JobAd
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ui.drawer.MenuRenderer

/** The content the screens read: sync, articles by id, front pages, job ads and the menu. */
interface ArticleRepository {
    suspend fun syncData(fetchMode: FetchMode, templateId: String?): SyncResult

    suspend fun getArticle(id: String, syncMethod: FetchMode): Article?

    suspend fun getArticlesByIds(articleIds: Set<Int>, syncMethod: FetchMode): List<Any>

    suspend fun getFrontpage(id: String): Triple<SyncResult, Frontpage?, Throwable?>

    suspend fun getJobAds(): Set<JobAd>

    fun setMenuChangedListener(menuChangedListenerReference: WeakReference<MenuRenderer?>)

    fun getSyncMethodFlow(): MutableStateFlow<FetchMode?>

    fun getSyncStatus(): StateFlow<FetchMode?>
}
