/*
 * Adapts the shared OpenID Connect logic of OAuthAuthManagerCommon to the AuthManager interface,
 * and most AuthManager calls just forward to a base-class method, sometimes under another name.
 * Construction starts initialize() on Dispatchers.Default in a scope of its own, so setup runs in
 * the background and nothing can await it. Each token request suspends its caller until a helper
 * block, launched in the base class's scope, resumes the continuation. A completion handler on
 * that job passes any failure to a logger.
 */
package app.auth

import android.content.Context
import android.content.Intent
import app.serialization.SerializationInterface
import auth.config.OpenIdConnectAuthConfiguration
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationServiceConfiguration
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The app's auth manager (OpenID Connect through AppAuth). It starts itself when built: the
 * login intent is prepared and the access rights are fetched.
 */
open class DefaultAuthManager(
    applicationContext: Context,
    serializationInterface: SerializationInterface,
    openIdConnectAuthManagerConfiguration: OpenIdConnectAuthConfiguration,
    deviceInformationProvider: DeviceInformationProvider,
) : OAuthAuthManagerCommon(
    applicationContext,
    serializationInterface,
    openIdConnectAuthManagerConfiguration,
    deviceInformationProvider,
), AuthManager {

    init {
        // EmptyCoroutineContext gives this scope no parent Job, so nothing cancels this launch,
        // and the first calls on the manager may arrive while initialize() is still running.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) { initialize() }
    }

    /** The discovered end-session endpoint, or the configured logout URL. */
    override fun onServiceConfigured(config: AuthorizationServiceConfiguration) {
        baseUrl = config.endSessionEndpoint?.toString() ?: appConfig.logoutUrl
    }

    override fun getTokenProviderImpl(): AppAuthConfiguration = AppAuthConfiguration.DEFAULT

    /**
     * Refreshing access rights and loading user info are the same operation here, and both run
     * refreshAccess.
     */
    override suspend fun refreshAccessRights() = refreshAccess()

    override suspend fun loadUserInfo() = refreshAccess()

    override fun userInfo(): String = describe()

    override suspend fun handleAuthorizationResponse(intent: Intent) = handleIntent(intent)

    /**
     * Both access-data accessors return the same base-class flow; the
     * super<OAuthAuthManagerCommon> qualifier chooses that implementation by name.
     */
    override fun accessRights(): StateFlow<UserAccessData> = super<OAuthAuthManagerCommon>.getUserAccessDataFlow()

    override fun getUserAccessDataFlow(): StateFlow<UserAccessData> = super<OAuthAuthManagerCommon>.getUserAccessDataFlow()

    /**
     * Suspends until TimedTokenBlock resumes the continuation with nullable Tokens;
     * TimedTokenErrorLogger receives the launched job's completion cause.
     */
    override suspend fun refreshToken(): Tokens? = suspendCancellableCoroutine { continuation ->
        scope.launch(Dispatchers.Default) { TimedTokenBlock(continuation, this@DefaultAuthManager).invoke() }
            .invokeOnCompletion(TimedTokenErrorLogger(this))
    }

    /**
     * Same pattern as refreshToken, but TokenResumeBlock resumes the caller, and
     * TokenResumeErrorLogger watches the job's completion.
     */
    override suspend fun getTokens(): Tokens? = suspendCancellableCoroutine { continuation ->
        scope.launch(Dispatchers.Default) { TokenResumeBlock(this@DefaultAuthManager, continuation).invoke() }
            .invokeOnCompletion(TokenResumeErrorLogger(this))
    }

    override suspend fun login(weakContextReference: WeakReference<*>) = super.login(weakContextReference)

    override suspend fun logout(weakContextReference: WeakReference<*>) = super.logout(weakContextReference)

    override suspend fun getAccessToken(): String? = super.getAccessToken()

    override suspend fun getIdToken(): String? = super.getIdToken()

    override suspend fun initialize() = super.initialize()
}
