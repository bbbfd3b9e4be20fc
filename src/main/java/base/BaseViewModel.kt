package base

import androidx.lifecycle.ViewModel
import app.auth.AuthManager

/**
 * The view models' common base: holds the app's AuthManager and answers the sign-in questions the
 * screens ask their view model.
 */
open class BaseViewModel(val authManager: AuthManager) : ViewModel() {

    fun getLoginHandler(): AuthManager = authManager

    fun isLoggedIn(): Boolean = authManager.userAccessFlow().value.isLoggedIn
}
