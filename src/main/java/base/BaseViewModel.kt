/*
 * Gives every view model the AuthManager it was built with. The login handler and the reference
 * binder both return that manager, and the sign-in answers read its user-access StateFlow.
 */
package base

import androidx.lifecycle.ViewModel
import app.auth.AuthManager
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import kotlinx.coroutines.flow.StateFlow

/**
 * The view models' common base: holds the app's AuthManager and answers the sign-in questions the
 * screens ask their view model.
 */
open class BaseViewModel(val authManager: AuthManager) : ViewModel() {

    fun getLoginHandler(): AuthManager = authManager

    /**
     * A snapshot taken at call time; collect userAccessData to follow later changes.
     */
    fun isLoggedIn(): Boolean = authManager.userAccessFlow().value.isLoggedIn

    val userAccessData: StateFlow<UserAccessData> get() = authManager.userAccessFlow()

    /** The sign-in a screen hands itself to (the no-access sheet's login button). */
    fun referenceBinder(): AuthManager = authManager
}
