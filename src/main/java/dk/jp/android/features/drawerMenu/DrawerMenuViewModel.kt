package dk.jp.android.features.drawerMenu

import android.content.Context
import base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import androidx.lifecycle.viewModelScope
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.common.JPLog
import dk.jp.android.R
import app.sync.ArticleRepository
import common.LogTags.tagOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.auth.AuthManager
import ui.drawer.MenuRenderer
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The drawer's view model: the filtered menu sections and the user's access data for the header
 * and the login entry.
 */
@HiltViewModel
class DrawerMenuViewModel @Inject constructor(dataRepository: ArticleRepository, authManager: AuthManager) :
    BaseViewModel(authManager), MenuRenderer {
    val menuWhiteList = getAppContext().resources.getStringArray(R.array.menu_white_list)
    val freeFrontpageUrls = listOf("frontpage/free", "frontpage_free")

    val loginSection = SectionsItem(null, "blank_login", null, null, R.string.login)
    private val sectionsState = MutableStateFlow<List<SectionsItem>>(listOf())
    val sectionsStateFlow: StateFlow<List<SectionsItem>>
        get() = sectionsState

    /** The menu sections as the fragment collects them. */
    val sectionsFlow: StateFlow<List<SectionsItem>>
        get() = sectionsState

    /** Sign-in state and access rights: the header and the login entry's title follow it. */
    val userAccessFlow: StateFlow<UserAccessData?> = authManager.userAccessFlow()

    /**
     * The login entry signs in, or signs out when a user is signed in (its title then reads
     * logout). The browser is started from the activity.
     */
    fun openLogin(activity: ArticleListActivity?) {
        viewModelScope.launch {
            if (userAccessFlow.value?.isLoggedIn == true) {
                authManager.logout(WeakReference(activity))
            } else {
                authManager.login(WeakReference(activity))
            }
        }
    }

    /** An item whose children are listed below it. */
    fun isExpandable(item: SectionsItem?): Boolean = item?.children?.isNotEmpty() == true

    init {
        // Registered through a weak reference, so the registration alone does not keep this view
        // model reachable.
        dataRepository.setMenuChangedListener(WeakReference(this))
    }

    override fun render(menu: Menu?) {
        // A null menu leaves the previously emitted list unchanged.
        if (menu == null) {
            JPLog.logDebug(tagOf(this), "GOT AN EMPTY MENU")
            return
        }
        JPLog.logDebug(tagOf(this), "GOT A NEW MENU..... $menu")
        val items = mutableListOf<SectionsItem>()
        // The login entry always comes first, ahead of the menu's own sections.
        items.add(loginSection)
        menu.sections?.apply {
            items.addAll(this)
        }

        // Only items whose type is in the white list survive, so the login entry's "blank_login"
        // type must be listed there too; childless items under a free frontpage URL are dropped.
        val filteredMenu: List<SectionsItem> = items.filter { isAllowed(it) }
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
            sectionsState.emit(filteredMenu)
        }
    }

    fun matchesAny(list: List<String>, url: String?): Boolean =
        list.any { url != null && url.startsWith(prefix = it, ignoreCase = true) }

    fun isFreeLeaf(item: SectionsItem): Boolean =
        item.children.isNullOrEmpty() && matchesAny(freeFrontpageUrls, item.url)

    fun isLoginItem(item: SectionsItem?): Boolean = item != null && item == loginSection

    fun isAllowed(item: SectionsItem) = item.type in menuWhiteList && !isFreeLeaf(item)

    fun getAppContext(): Context = JpApplication.appContext
}
