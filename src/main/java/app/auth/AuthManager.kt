/*
 * Defines sign-in for the app. login and logout take a weak reference to the screen that starts
 * them, and the browser's returned intent comes back through handleAuthorizationResponse. Access
 * rights are published as a StateFlow of UserAccessData. The default members at the end only
 * forward to login, accessRights or refreshAccessRights, so an implementation writes just the core
 * methods.
 */
package app.auth

import android.content.Intent
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.StateFlow

/**
 * Sign-in and access rights as the app uses them. The reference handed to login/logout is the
 * screen that starts the browser (an AuthListener, or the activity itself).
 */
interface AuthManager {
    suspend fun initialize()

    suspend fun login(weakContextReference: WeakReference<*>)

    suspend fun logout(weakContextReference: WeakReference<*>)

    suspend fun refreshAccessRights()

    suspend fun loadUserInfo()

    fun userInfo(): String

    suspend fun handleAuthorizationResponse(intent: Intent)

    /**
     * A StateFlow always holds a value, so a new collector gets the latest access data at once.
     */
    fun accessRights(): StateFlow<UserAccessData>

    /** Fresh tokens (refreshed when expired), or null without a session or on timeout. */
    suspend fun refreshToken(): Tokens?

    /** The current tokens, refreshed when expired; null when there is no session. */
    suspend fun getTokens(): Tokens?

    suspend fun getAccessToken(): String?

    suspend fun getIdToken(): String?

    // The names the screens use for the same calls and flow

    fun userAccessData(): StateFlow<UserAccessData> = accessRights()

    fun userAccessFlow(): StateFlow<UserAccessData> = accessRights()

    fun getUserAccessDataFlow(): StateFlow<UserAccessData> = accessRights()

    /**
     * requestLogin, bindActivity and awaitSignIn each start a full login; bindActivity does more
     * than attach the screen.
     */
    suspend fun requestLogin(weakContextReference: WeakReference<*>) = login(weakContextReference)

    suspend fun bindActivity(weakContextReference: WeakReference<*>) = login(weakContextReference)

    suspend fun awaitSignIn(weakContextReference: WeakReference<*>) = login(weakContextReference)

    /**
     * Reloads access rights only; it does not refresh tokens the way refreshToken does.
     */
    suspend fun refresh() = refreshAccessRights()
}
