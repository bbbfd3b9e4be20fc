/*
 * Thin view model over the injected reading-list repository: it passes the repository's state
 * flow, sync flag and load calls through to the screen, and it answers access checks from the user
 * access data of its base class.
 */
package app.readinglist

import androidx.lifecycle.viewModelScope
import app.articles2.Resource
import app.auth.AuthManager
import base.BaseViewModel
import app.sync.FetchMode
import dagger.hilt.android.lifecycle.HiltViewModel
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

@HiltViewModel
class ArticleReadingListViewModel @Inject constructor(authManager: AuthManager, private val repository: ArticleReadingListRepository) : BaseViewModel(authManager) {

    fun isSyncEnabled(): Boolean = repository.isSyncEnabled()

    /** Whether the user is logged in, which hides the no-access sheet's login offer. */
    fun checkAccess(): Boolean = userAccessData.value?.isLoggedIn == true

    val flow: StateFlow<Resource<ReadingListWithOffset>> = repository.stateFlow

    suspend fun loadReadingList() = repository.fetchReadingList()

    /**
     * The fetch returns nothing here; results reach observers through flow, and the job is
     * cancelled with viewModelScope when the view model is cleared.
     */
    fun fetchReadingListPage(offset: Int, fetchMode: FetchMode) {
        viewModelScope.launch(Dispatchers.Main) {
            repository.fetchReadingListPage(offset, fetchMode)
        }
    }

    /**
     * A null reference is ignored; otherwise it is handed to referenceBinder().bindActivity.
     */
    suspend fun bindReference(weakReference: WeakReference<*>?)  {
        weakReference?.let { referenceBinder().bindActivity(it) }
    }
}
