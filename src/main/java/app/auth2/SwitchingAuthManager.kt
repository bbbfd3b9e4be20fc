/*
 * Wraps a real AuthManager and lets a mock state from AuthStateHolder override what callers see.
 * Login, logout, refreshAccessRights, handleAuthorizationResponse and userInfo reach the real
 * manager only in REAL_STATE; in any other state they log or return a placeholder. Initialize,
 * loadUserInfo and the token calls are always forwarded. Access rights are republished through one
 * MutableStateFlow that buildAccessData rebuilds whenever the real access rights or the mock state
 * emits, so consumers get real user data with per-state overrides applied.
 */
package app.auth2

import android.content.Intent
import app.auth.AuthManager
import mock.AuthState
import mock.AuthState.*
import mock.AuthStateHolder
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class SwitchingAuthManager(private val realAuthManager: AuthManager) : AuthManager {

    // region Access rights flow logic
    private val accessRightsLazy: Lazy<MutableStateFlow<UserAccessData>> = lazy {
        MutableStateFlow(buildAccessData(AuthStateHolder.stateFlow.value, realAuthManager.accessRights().value))
    }

    override fun accessRights(): StateFlow<UserAccessData> {
        return accessRightsFlow
    }

    /**
     * Every read goes through the lazy, so whichever reader comes first, accessRights() or a
     * collector in init, creates the flow.
     */
    private val accessRightsFlow: MutableStateFlow<UserAccessData> get() = accessRightsLazy.value

    init {
        // Sub to real access rights flow and re-emit new values once they arrive
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            realAuthManager.accessRights().collect {
                // Rebuilds with the current mock state so that overrides survive fresh real data.
                val newUserAccessData = buildAccessData(AuthStateHolder.state, it)
                accessRightsFlow.emit(newUserAccessData)
            }
        }

        // Sub to state flow and rebuild and emit userAccessData once that value changes
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            // Reads the real manager's latest value rather than a stored copy, so switching state
            // reapplies the overrides to current user data.
            AuthStateHolder.stateFlow.collect { newAuthState ->
                val user = realAuthManager.accessRights().value
                accessRightsFlow.emit(buildAccessData(newAuthState, user))
            }
        }
    }

    // endregion

    // region Authentication logic

    override suspend fun initialize() = realAuthManager.initialize()

    override suspend fun login(weakContextReference: WeakReference<*>) {

        when (AuthStateHolder.state) {
            REAL_STATE -> realAuthManager.login(weakContextReference)
            else -> JPLog.logInfoMessage(LogTag.get(), "Login called on mocked JpAuthManager, nothing will happen")
        }
    }

    override suspend fun refreshAccessRights() {
        when (AuthStateHolder.state) {
            REAL_STATE -> realAuthManager.refreshAccessRights()
            else -> JPLog.logInfoMessage(LogTag.get(), "Refresh accessRights called on mocked JpAuthManager, nothing will happen")
        }
    }

    override suspend fun logout(weakContextReference: WeakReference<*>) {
        when (AuthStateHolder.state) {
            REAL_STATE -> realAuthManager.logout(weakContextReference)
            else -> JPLog.logInfoMessage(LogTag.get(), "Logout called on mocked JpAuthManager, nothing will happen")
        }
    }

    override suspend fun loadUserInfo(): Unit = realAuthManager.loadUserInfo()

    override fun userInfo(): String {
        return when (AuthStateHolder.stateFlow.value) {
            REAL_STATE -> realAuthManager.userInfo()
            else -> "No userinfo: JpAuthManager is in mocked state"
        }
    }

    /**
     * The token calls skip the state check and reach the real manager even while mocked.
     */
    override suspend fun refreshToken(): Tokens? = realAuthManager.refreshToken()

    override suspend fun getTokens(): Tokens? = realAuthManager.getTokens()

    override suspend fun getAccessToken(): String? = realAuthManager.getAccessToken()

    override suspend fun getIdToken(): String? = realAuthManager.getIdToken()

    override suspend fun handleAuthorizationResponse(intent: Intent) {
        when (AuthStateHolder.state) {
            REAL_STATE -> realAuthManager.handleAuthorizationResponse(intent)
            else -> JPLog.logInfoMessage(
                LogTag.get(),
                "handleAuthorizationResponse accessRights called on mocked JpAuthManager, nothing will happen"
            )
        }
    }

    // endregion

    // region AccessRights custom tailoring

    private fun resolveUserName(state: AuthState, user: UserAccessData?): String? {
        // Mocked states get a fixed name, while resolveEmail gives them null.
        return when (state) {
            REAL_STATE -> user?.nameOfUser

            else -> "Mocked test user"
        }
    }

    private fun resolveEmail(state: AuthState, user: UserAccessData?): String? {
        return when (state) {
            REAL_STATE -> user?.emailOfUser
            else -> null
        }
    }

    /**
     * Never returns null: when the real user or its ssoId is missing, a placeholder string is
     * returned instead.
     */
    private fun resolveSsoId(state: AuthState, user: UserAccessData?): String {
        return when (state) {
            REAL_STATE -> user?.ssoId ?: "SSO FROM USER LIVE DATA IS NULL"
            else -> "SSO FROM FAKED LOGIN MANAGER"
        }
    }

    /**
     * The two subscriber states and IP_ACCESS force true. LOGGED_IN, LOGGED_OUT and
     * SUBSCRIBER_ACCESS_LIGHT force false. Any other state, such as REAL_STATE or AD_FREE_ACCESS,
     * copies grantAccess, and a null user gives false.
     */
    private fun hasAccess(state: AuthState, user: UserAccessData?) = when (state) {
        SUBSCRIBER_ACCESS, SUBSCRIBER_DEVICE_LIMIT_REACHED, IP_ACCESS -> true
        LOGGED_IN, LOGGED_OUT, SUBSCRIBER_ACCESS_LIGHT -> false
        else -> user?.grantAccess == true
    }

    /**
     * Same as hasAccess except that SUBSCRIBER_ACCESS_LIGHT grants light access, so that state
     * yields hasAccess false but hasAccessLight true.
     */
    private fun hasAccessLight(state: AuthState, user: UserAccessData?) = when (state) {
        SUBSCRIBER_ACCESS, SUBSCRIBER_DEVICE_LIMIT_REACHED, IP_ACCESS, SUBSCRIBER_ACCESS_LIGHT -> true
        LOGGED_IN, LOGGED_OUT -> false
        else -> user?.grantAccessLight == true
    }

    /**
     * IP_ACCESS counts as logged out even though hasAccess grants it full access.
     */
    private fun hasLoggedInAccess(state: AuthState, user: UserAccessData?) = when (state) {
        SUBSCRIBER_ACCESS, SUBSCRIBER_DEVICE_LIMIT_REACHED, LOGGED_IN -> true
        LOGGED_OUT, IP_ACCESS -> false
        else -> user?.isLoggedIn == true
    }

    /**
     * Flag-specific states like this one can only force true; every other state keeps the real
     * flag.
     */
    private fun hasAdFreeAccess(state: AuthState, user: UserAccessData?) = when (state) {
        AD_FREE_ACCESS -> true
        else -> user?.hasAdFreeAccess == true
    }

    private fun hasGiftAccess(state: AuthState, user: UserAccessData?) = when (state) {
        GIFT_ACCESS -> true
        else -> user?.hasGiftAccess == true
    }

    private fun hasIpAccess(state: AuthState, user: UserAccessData?) = when (state) {
        IP_ACCESS -> true
        else -> user?.hasIPAccess == true
    }

    private fun hasReadingListAccess(state: AuthState, user: UserAccessData?) = when (state) {
        READING_LIST_ACCESS -> true
        else -> user?.hasReadingListAccess == true
    }

    /**
     * LOGGED_IN forces false even when the real data reports the limit reached.
     * SUBSCRIBER_DEVICE_LIMIT_REACHED forces true. SUBSCRIBER_ACCESS falls through to the real
     * value.
     */
    private fun hasDeviceLimitAccess(state: AuthState, user: UserAccessData?) = when (state) {
        LOGGED_IN -> false
        SUBSCRIBER_DEVICE_LIMIT_REACHED -> true
        else -> user?.hasDeviceLimitBeenReached == true
    }

    /**
     * Mocked states never report waiting, so consumers never hold for a real update that mocking
     * suppresses.
     */
    private fun isWaitingForAccessData(state: AuthState, user: UserAccessData?) = when (state) {
        REAL_STATE -> user?.waitingForAccessDataGettingUpdated == true
        else -> false
    }

    // endregion

    private fun buildAccessData(state: AuthState, user: UserAccessData?) = UserAccessData(
        isWaitingForAccessData(state, user),
        hasLoggedInAccess(state, user),
        hasAccess(state, user),
        hasAccessLight(state, user),
        resolveUserName(state, user),
        resolveEmail(state, user),
        hasAdFreeAccess(state, user),
        hasDeviceLimitAccess(state, user),
        hasIpAccess(state, user),
        hasReadingListAccess(state, user),
        hasGiftAccess(state, user),
        resolveSsoId(state, user)
    )

}
