/*
 * Declares the OpenID Connect operations the auth manager builds on. Login and logout take a
 * WeakReference so the caller's context is not held, handleIntent accepts a null intent, and
 * access data is observed through a StateFlow.
 */
package app.auth

import android.content.Intent
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.StateFlow

/**
 * The OpenID Connect side of the auth manager: browser login and logout, the authorization
 * response, tokens and the access data built from them.
 */
interface OAuthAuthManager {
    fun describe(): String

    suspend fun handleIntent(intent: Intent?)

    suspend fun getAccessToken(): String?

    suspend fun getIdToken(): String?

    suspend fun refreshAccess()

    suspend fun login(reference: WeakReference<*>)

    suspend fun logout(reference: WeakReference<*>)

    fun getUserAccessDataFlow(): StateFlow<UserAccessData>
}
