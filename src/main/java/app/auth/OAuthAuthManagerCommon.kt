/*
 * Drives an OpenID Connect sign-in through AppAuth and turns the resulting tokens into published
 * user access data. createLoginIntent fetches the discovery document over OkHttp and builds the
 * browser intent that launchBrowser later starts through the attached AuthListener. The redirect
 * comes back to handleIntent, which exchanges the code for tokens and then runs loadAccountState.
 * Access refreshes go through the AccessManager repository, whose state flow initialize collects
 * and maps into userAccessDataState, the flow callers observe. Shared state lives in the AppAuth
 * state store, the "auth_browser" preferences and three atomic flags. initialize should run before
 * login, because launchBrowser only acts once the intent exists or the browser has been marked as
 * failing.
 */
package app.auth

import accessmanagement.AccessManagementRepository as AccessManager
import access.UserInfoStore
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import app.network.HttpClientProvider
import auth.config.OpenIdConnectAuthConfiguration
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.AccessManagementResponse
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserSession
import dk.jp.jpauthmanager.entities.internal.AccessManagementResponseState
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.AuthorizationServiceDiscovery
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import app.serialization.SerializationInterface
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume

/**
 * Subclasses supply the AppAuth configuration through getTokenProviderImpl and are told through
 * onServiceConfigured once a discovery result has produced a login intent.
 */
abstract class OAuthAuthManagerCommon(
    val context: Context,
    val serializer: SerializationInterface,
    private val authConfig: OpenIdConnectAuthConfiguration,
    private val deviceInfo: DeviceInformationProvider
) : OAuthAuthManager {
    /**
     * Holds the AppAuth state: isAuthorized, the access token and the id token are all read from
     * stateStore.current, and handleIntent writes both authorization and token responses into it.
     */
    internal val stateStore: AuthStateManager = AuthStateManager(context)
    /**
     * The end-session URL. When it is null or blank, endSession and startLogout only reset the
     * session locally.
     */
    var baseUrl: String? = null
    /**
     * Assigned only by a successful createLoginIntent, on the OkHttp callback thread. It stays
     * null until the discovery fetch has finished.
     */
    private var authIntent: Intent? = null
    var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * Held weakly so the manager does not keep an activity or view alive. Once it is cleared,
     * launchBrowser returns early and listenerScope falls back to a fresh scope.
     */
    internal var listenerRef: WeakReference<AuthListener>? = null

    /**
     * Lazy, so the abstract getTokenProviderImpl is first called on use rather than while this
     * base constructor runs and the subclass is not yet initialised.
     */
    val authService: AuthorizationService by lazy { AuthorizationService(context, getTokenProviderImpl()) }
    internal val crashlytics: FirebaseCrashlytics = Firebase.crashlytics
    /**
     * Lazy because accessPending and launchFailed are declared further down. A plain initializer
     * here would read them before they are assigned. The first value is built from stored user
     * info alone, since the response passed is null.
     */
    private val userAccessDataState: MutableStateFlow<UserAccessData> by lazy {
        MutableStateFlow(buildUserAccessData(null, accessPending.get() || launchFailed.get()))
    }
    val appConfig = authConfig
    private val userInfoStore = UserInfoStore(context, serializer)
    /**
     * Seeds the repository with a response rebuilt from the stored user info, the watch-limit flag
     * and the stored device session id, so it has a state before any network call.
     */
    private val lazyAccessState: AccessManager by lazy {
        val info = userInfoStore.userInfo
        val response = AccessManagementResponse(
            false,
            UserAccess(
                grantAccess,
                info.hasAdFreeAccess,
                hasIpAccessFallback(),
                grantAccessLight,
                info.hasGiftGrant,
                info.hasReadingListGrant,
                UserSession(watchLimitReached, getWatchUserSessionId(getPreferences()))
            ),
            dk.jp.jpauthmanager.entities.bff.accessManagement.UserInfo(
                info.emailAddress,
                info.nameOfUser,
                info.ssoId
            )
        )
        // Constructed on first use, for example by initialize, logout or buildUserAccessData.
        AccessManager(context, serializer, deviceInfo, authConfig, response)
    }
    /**
     * If parsing throws, the exception is logged and the issuer is null.
     */
    val issuerUri: Uri? = try {
        Uri.parse(authConfig.oAuthDiscoveryConfig)
    } catch (e: Exception) {
        JPLog.logException(crashlytics, "OAuthAuthManagerCommon", e, "")
        null
    }
    /**
     * accessPending and launchFailed are ORed into the force flag of every UserAccessData built
     * here.
     */
    private val accessPending = AtomicBoolean(false)
    private val launchFailed = AtomicBoolean(false)
    /**
     * Set when building the login intent, launching it or ending a session throws. It makes login
     * skip the browser and launchBrowser report onBrowserNotSupported, and only resetBrowserState
     * clears it.
     */
    private val browserFailed = AtomicBoolean(false)

    /**
     * One private preferences file holds the browser package, the watch device limit and the
     * device session id.
     */
    private fun getPreferences(): SharedPreferences {
        return context.getSharedPreferences("auth_browser", Context.MODE_PRIVATE)
    }

    /**
     * Recorded when the login intent is built. It is sent to Crashlytics as a custom key just
     * before launch.
     */
    var browserPackageName: String?
        get() = getPreferences().getString("browser_packagename", null)
        set(value) {
            getPreferences().edit().putString("browser_packagename", value).apply()
        }

    /**
     * Written asynchronously with apply. It is read back through isWatchDeviceLimitReached and
     * watchLimitReached.
     */
    fun saveDeviceLimitReached(value: Boolean) {
        getPreferences().edit().putBoolean("watchDeviceLimitReached", value).apply()
    }

    /**
     * Called on the OkHttp callback thread, after authIntent and browserPackageName have been set.
     */
    abstract fun onServiceConfigured(config: AuthorizationServiceConfiguration)

    abstract fun getTokenProviderImpl(): AppAuthConfiguration

    // The listener's scope while one is attached, otherwise a fresh scope
    private val listenerScope: CoroutineScope
        get() = listenerRef?.get()?.scope ?: CoroutineScope(EmptyCoroutineContext)

    open val userEmail: String? get() = userInfoStore.userInfo.emailAddress
    /**
     * An empty string stands in when no name is stored.
     */
    open val userName: String get() = userInfoStore.userInfo.nameOfUser ?: ""

    val isWatchDeviceLimitReached: Boolean get() = getPreferences().getBoolean("watchDeviceLimitReached", false)
    /**
     * True only for a signed-out user whose stored info still grants access. For example,
     * isAuthorized false and grantAccess true gives true, while a signed-in user always gets
     * false.
     */
    private fun hasIpAccessFallback(): Boolean = !isAuthorized && grantAccess
    open val grantAccess: Boolean get() = userInfoStore.userInfo.grantAccess
    open val grantAccessLight: Boolean get() = userInfoStore.userInfo.grantAccessLight
    open val hasAdFreeAccess: Boolean get() = userInfoStore.userInfo.hasAdFreeAccess
    open val watchLimitReached: Boolean get() = isWatchDeviceLimitReached
    open val grantGift: Boolean get() = userInfoStore.userInfo.hasGiftGrant
    val grantRead: Boolean get() = userInfoStore.userInfo.hasReadingListGrant
    open val isAuthorized: Boolean get() = stateStore.isAuthorized

    /**
     * The state part is the serialized AppAuth state, so the output includes whatever tokens it
     * holds.
     */
    override fun describe(): String = "UserInfo: ${userInfoStore.userInfo}\nStateInfo: ${stateStore.serializedState()}"

    // Fetches the discovery document and prepares the authorization intent
    private fun createLoginIntent() {
        // Asynchronous: the call returns at once, and authIntent is set later on OkHttp's thread,
        // so callers cannot wait for it.
        val request = Request.Builder().url(appConfig.oAuthDiscoveryConfig).build()
        HttpClientProvider.client().newCall(request).enqueue(object : Callback {
            // A network failure is only logged. authIntent keeps its previous value and
            // browserFailed is not touched.
            override fun onFailure(call: Call, e: IOException) {
                val error = e.fillInStackTrace()
                JPLog.logException(crashlytics, "OAuthAuthManagerCommon", error, "createLoginIntent() failed")
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                val body = response.body
                // A non-2xx status or a missing body skips parsing and only logs the status code.
                if (response.isSuccessful && body != null) {
                    // A body that is not valid discovery JSON yields null, which leaves authIntent
                    // and the flags unchanged.
                    val serviceConfiguration = try {
                        val discovery = AuthorizationServiceDiscovery(JSONObject(body.string()))
                        AuthorizationServiceConfiguration(discovery)
                    } catch (e: Exception) {
                        JPLog.logException(crashlytics, "OAuthAuthManagerCommon", e, "")
                        null
                    }
                    if (serviceConfiguration != null) {
                        try {
                            // The extra "site" parameter is sent only when the configured site is
                            // non-blank. An empty or whitespace-only site adds nothing.
                            val parameters = LinkedHashMap<String, String>()
                            val site = appConfig.site
                            if (!site.isBlank()) {
                                parameters["site"] = site
                            }
                            // Response type "code" selects the authorization code flow, whose code
                            // handleIntent later exchanges for tokens.
                            val authorizationRequest = AuthorizationRequest.Builder(
                                serviceConfiguration,
                                appConfig.clientId,
                                "code",
                                Uri.parse(appConfig.redirectUri)
                            ).setAdditionalParameters(parameters).setScopes(appConfig.scopes).setPrompt(appConfig.prompt).build()
                            // Any exception while building the request, reading the browser
                            // descriptor or creating the intent counts as an unusable browser.
                            browserPackageName = authService.browserDescriptor.packageName
                            authIntent = authService.getAuthorizationRequestIntent(authorizationRequest)
                            onServiceConfigured(serviceConfiguration)
                        } catch (e: Exception) {
                            val error = e.fillInStackTrace()
                            JPLog.logException(crashlytics, "OAuthAuthManagerCommon", error, "Browser not supported")
                            // From now on, login skips the browser and launchBrowser reports
                            // onBrowserNotSupported.
                            browserFailed.set(true)
                        }
                    }
                } else {
                    // The body object is logged, not its content, which is never read on this
                    // path.
                    crashlytics.log(
                        "OAuthAuthManagerCommon: createLoginIntent() failed\nresponseCode=$code\nresponseBody=$body"
                    )
                }
            }
        })
    }

    /**
     * There are three outcomes: launch the prepared intent, report an unsupported browser, or do
     * nothing while the intent is still missing. Without an attached listener it returns at once.
     */
    fun launchBrowser() {
        val listener = listenerRef?.get() ?: return
        try {
            val intent = authIntent
            if (intent != null) {
                browserPackageName?.let { crashlytics.setCustomKey("BrowserPackageName", it) }
                listener.loginLauncher.launch(intent)
            } else if (browserFailed.get()) {
                listener.onBrowserNotSupported()
            }
        } catch (e: Exception) {
            // A failed launch is reported at once and also marks the browser as failed for later
            // logins.
            listener.onBrowserNotSupported()
            browserFailed.set(true)
        }
    }

    open suspend fun initialize() {
        // Starts discovery without waiting for it. login may therefore run before authIntent
        // exists.
        createLoginIntent()
        // The collection runs in an unbound scope for the life of the process, republishing every
        // repository state as UserAccessData.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            lazyAccessState.getStateFlow().collect { state -> publishAccessState(state) }
        }
        if (!isAuthorized) {
            // A signed-out user gets a forced access refresh with no tokens.
            listenerScope.launch(Dispatchers.IO) {
                refreshAccessData(Tokens(accessToken = null, idToken = null), true)
            }
        }
    }

    /**
     * The state is cleared first, so the non-forced refresh that follows runs without tokens and
     * isAuthorized reads false.
     */
    internal suspend fun resetSession() {
        stateStore.clear()
        refreshAccessData(Tokens(accessToken = null, idToken = null))
    }

    /**
     * Suspends until the repository's refreshSession has finished on IO. coroutineScope also makes
     * the caller wait for the launched child.
     */
    private suspend fun refreshAccessData(tokens: Tokens, force: Boolean = false) {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    lazyAccessState.refreshSession(tokens, force)
                    continuation.resume(Unit)
                }
                // The empty handler adds no cleanup on cancellation. The coroutineScope still
                // cancels the launched refresh.
                continuation.invokeOnCancellation { }
            }
        }
    }

    /**
     * The five listed errors show a toast and end the session. Every error, listed or not, is
     * logged afterwards.
     */
    private suspend fun handleAuthError(exception: AuthorizationException) {
        if (exception == AuthorizationException.GeneralErrors.ID_TOKEN_PARSING_ERROR ||
            exception == AuthorizationException.GeneralErrors.ID_TOKEN_VALIDATION_ERROR ||
            exception == AuthorizationException.GeneralErrors.INVALID_REGISTRATION_RESPONSE ||
            exception == AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR ||
            exception == AuthorizationException.GeneralErrors.TOKEN_RESPONSE_CONSTRUCTION_ERROR
        ) {
            val context = listenerRef?.get()?.view?.context
            if (context != null) {
                // A toast must be shown on the main thread. The view's context supplies the main
                // executor, and no view means no toast.
                androidx.core.content.ContextCompat.getMainExecutor(context).execute {
                    Toast.makeText(context, appConfig.anErrorHasOccurredMessage, Toast.LENGTH_LONG).show()
                }
            }
            endSession()
        }
        val error = exception.fillInStackTrace()
        JPLog.logException(crashlytics, "OAuthAuthManagerCommon", error)
    }

    /**
     * A null intent resets the session. A redirect carrying an authorization response starts the
     * token exchange. Every other redirect is logged and followed by a reset.
     */
    override suspend fun handleIntent(intent: Intent?) {
        if (intent == null) {
            // The first frame of a new Throwable names this method, so the log shows where the
            // unexpected call arrived.
            val element = Throwable().stackTrace[0]
            val error = Exception("E/OAuthAuthManagerCommon: $element: unexpected intent call").fillInStackTrace()
            JPLog.logException(crashlytics, "OAuthAuthManagerCommon", error)
            resetSession()
            return
        }
        val response = AuthorizationResponse.fromIntent(intent)
        val exception = AuthorizationException.fromIntent(intent)
        // The authorization result is stored before the exchange, so the state already holds the
        // response or the error when the token callback runs.
        stateStore.current.update(response, exception)
        if (exception == null && response != null) {
            // The exchange is asynchronous: this method returns at once, and its callback
            // continues the work in listenerScope.
            authService.performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, tokenException ->
                stateStore.current.update(tokenResponse, tokenException)
                // On success the account state is loaded. On failure the AppAuth state is attached
                // to Crashlytics, and then either the error is handled or the session is reset.
                if (tokenResponse != null) {
                    crashlytics.log("I/OAuthAuthManagerCommon: SUCCESS resp: $tokenResponse")
                    listenerScope.launch(Dispatchers.IO) { loadAccountState() }
                } else {
                    crashlytics.setCustomKey("authState", stateStore.serializedState())
                    listenerScope.launch(Dispatchers.IO) {
                        if (tokenException != null) {
                            handleAuthError(tokenException)
                        } else {
                            resetSession()
                        }
                    }
                }
            }
            // Returning here keeps the reset below from running while the exchange is still
            // pending.
            return
        }
        if (exception != null) {
            handleAuthError(exception)
        } else {
            val error = Exception("E/OAuthAuthManagerCommon: empty authorization response").fillInStackTrace()
            JPLog.logException(crashlytics, "OAuthAuthManagerCommon", error)
        }
        // Both the error and the empty-response cases end with a local reset. After the listed
        // errors this follows the endSession call.
        resetSession()
    }

    // Ends the session at the end-session URL when an id token is present, otherwise locally
    private suspend fun endSession() {
        // Uses coroutineScope so the launched reset or request job belongs to the caller.
        coroutineScope {
            try {
                val endSessionUrl = baseUrl?.takeIf { !it.isBlank() }
                // The job is non-null only when a non-blank URL and an id token are both present.
                // For example, baseUrl "" or a missing id token leads straight to the local reset.
                val job = endSessionUrl?.let { url ->
                    stateStore.current.idToken?.let { idToken ->
                        val httpUrl = url.toHttpUrl().newBuilder().addQueryParameter("id_token_hint", idToken).build()
                        val request = Request.Builder().url(httpUrl).get().build()
                        launch(Dispatchers.IO) {
                            HttpClientProvider.client().newCall(request).enqueue(object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    JPLog.logException(crashlytics, "OAuthAuthManagerCommon", e, "")
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    // The reset runs on any HTTP response, whatever its status. A
                                    // network failure is only logged, so the local session stays.
                                    listenerScope.launch(Dispatchers.Main) { resetSession() }
                                }
                            })
                        }
                    }
                }
                if (job == null) {
                    launch(Dispatchers.Main) { resetSession() }
                }
            } catch (e: Exception) {
                // An exception here, for example from an unparsable end-session URL, is reported
                // as an unsupported browser and sets browserFailed.
                listenerRef?.get()?.onBrowserNotSupported()
                browserFailed.set(true)
            }
        }
    }

    /**
     * With no response, every field comes from stored values and the repository's current state.
     * With a response, the access fields come from the response, while the authorization state,
     * watch limit and ssoId stay local.
     */
    private fun buildUserAccessData(response: AccessManagementResponse?, force: Boolean): UserAccessData {
        if (response == null) {
            val authorized = isAuthorized
            val access = grantAccess
            val accessLight = grantAccessLight
            val name = userName
            val email = userEmail
            val adFree = hasAdFreeAccess
            val limitReached = watchLimitReached
            var hasIpAccess = false
            try {
                // Reading lazyAccessState may construct the repository. If anything here throws,
                // the stored-info fallback decides IP access instead.
                val accessManagementResponse = lazyAccessState.getStateFlow().value.accessManagementResponse
                if (accessManagementResponse != null) {
                    val userAccess = accessManagementResponse.userAccess
                    if (userAccess != null && userAccess.hasIPAccess) {
                        hasIpAccess = true
                    }
                }
            } catch (e: Exception) {
                hasIpAccess = hasIpAccessFallback()
            }
            val readingList = grantRead
            val gift = grantGift
            val ssoId = userInfoStore.userInfo.ssoId
            return UserAccessData(
                force, authorized, access, accessLight, name, email, adFree,
                limitReached, hasIpAccess, readingList, gift, ssoId
            )
        }
        // A missing userAccess or userInfo turns every access flag to false and the name and email
        // to null.
        return UserAccessData(
            force,
            isAuthorized,
            response.userAccess?.hasAccess == true,
            response.userAccess?.hasJPLokalAccess == true,
            response.userInfo?.nameOfUser,
            response.userInfo?.emailAddress,
            response.userAccess?.hasAdFreeAccess == true,
            isWatchDeviceLimitReached,
            response.userAccess?.hasIPAccess == true,
            response.userAccess?.hasReadingListAccess == true,
            response.userAccess?.hasGiftAccess == true,
            userInfoStore.userInfo.ssoId
        )
    }

    /**
     * The update runs on Main in a fresh scope, so state changes are applied to the flow in the
     * order Main runs them.
     */
    private fun publishAccessState(state: AccessManagementResponseState) {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
            userAccessDataState.value =
                buildUserAccessData(state.accessManagementResponse, accessPending.get() || launchFailed.get())
        }
    }

    /**
     * Returns the tokens it used. If the refresh yields null, or the user is signed out, the
     * tokens stored in the AppAuth state are used instead.
     */
    internal suspend fun loadAccountState(): Tokens? {
        // A signed-in user's tokens are refreshed first when they have expired.
        val tokens = (if (isAuthorized) refreshUserSession() else null)
            ?: Tokens(accessToken = fetchAccessToken(), idToken = fetchIdToken())
        coroutineScope {
            // A new discovery fetch runs alongside the refresh, so the next login uses a newly
            // built intent.
            launch(Dispatchers.Default) { createLoginIntent() }
            // Suspends until the access data has been refreshed with the chosen tokens.
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Default) {
                    refreshAccessData(tokens)
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { }
            }
        }
        return tokens
    }

    /**
     * Reads the stored token on IO. Both fetch helpers return null when no token is held.
     */
    private suspend fun fetchAccessToken(): String? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) { continuation.resume(stateStore.current.accessToken) }
            continuation.invokeOnCancellation { }
        }
    }

    private suspend fun fetchIdToken(): String? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) { continuation.resume(stateStore.current.idToken) }
            continuation.invokeOnCancellation { }
        }
    }

    /**
     * Reports only the browserFailed flag, read on Main. It is true even while authIntent has not
     * been built yet.
     */
    suspend fun awaitAuthorizationReady(): Boolean = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.Main) { continuation.resume(!browserFailed.get()) }
            continuation.invokeOnCancellation { }
        }
    }

    /**
     * Adds a hop to IO around fetchAccessToken. The value returned is the token held in the
     * AppAuth state at the time of reading.
     */
    override suspend fun getAccessToken(): String? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) { continuation.resume(fetchAccessToken()) }
            continuation.invokeOnCancellation { }
        }
    }

    override suspend fun getIdToken(): String? = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            launch(Dispatchers.IO) { continuation.resume(fetchIdToken()) }
            continuation.invokeOnCancellation { }
        }
    }

    /**
     * Forces a repository refresh with the stored access and id tokens, which may both be null for
     * a signed-out user.
     */
    override suspend fun refreshAccess() {
        coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    refreshAccessData(Tokens(accessToken = fetchAccessToken(), idToken = fetchIdToken()), true)
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { }
            }
        }
    }

    /**
     * The listener is replaced on every call. An unsupported reference leaves listenerRef null, so
     * launchBrowser then returns without doing anything.
     */
    override suspend fun login(reference: WeakReference<*>) {
        listenerRef = listenerOf(reference)
        if (awaitAuthorizationReady()) {
            launchBrowser()
        }
    }

    override suspend fun logout(reference: WeakReference<*>) {
        listenerRef = listenerOf(reference)
        // The device session ends with the login session; ending it needs no browser.
        lazyAccessState.loadUserAccess()
        endSession()
    }

    override fun getUserAccessDataFlow(): StateFlow<UserAccessData> = userAccessDataState

    // The listener made for an activity; kept here because listenerRef only holds it weakly.
    private var activityListener: AuthListener? = null

    /** An AuthListener is used as it is; an activity gets one that returns the browser's answer here. */
    private fun listenerOf(reference: WeakReference<*>): WeakReference<AuthListener>? {
        // Any other referent, or one already collected, yields null.
        @Suppress("UNCHECKED_CAST")
        return when (val referent = reference.get()) {
            is AuthListener -> reference as WeakReference<AuthListener>
            is ComponentActivity -> WeakReference<AuthListener>(ActivityAuthListener(referent, this).also { activityListener = it })
            else -> null
        }
    }

    // Members the token, refresh and logout blocks use

    internal val scope: CoroutineScope = CoroutineScope(EmptyCoroutineContext)

    /**
     * Parsed from the configuration again on each read.
     */
    val redirectUri: Uri? get() = Uri.parse(appConfig.redirectUri)

    /**
     * Calling this constructs the repository the first time it is used.
     */
    internal fun getAccessState(): AccessManager = lazyAccessState

    /**
     * A new SessionStore is made on each call. It keeps no state of its own and writes to this
     * manager's preferences.
     */
    fun getSessionStore(): SessionStore = SessionStore()

    /** Login may try the browser again, and the next login uses a fresh discovery result. */
    fun resetBrowserState() {
        // The flag is cleared before the new discovery fetch starts, so a later failure while
        // building the intent can set it again.
        browserFailed.set(false)
        createLoginIntent()
    }

    /** Fresh tokens from AppAuth (refreshed when expired), or null on an error. */
    suspend fun refreshUserSession(): Tokens? = suspendCancellableCoroutine { continuation ->
        scope.launch(Dispatchers.Default) { FreshTokensBlock(this@OAuthAuthManagerCommon, continuation).invoke() }
            .invokeOnCompletion(RefreshErrorLogger(this))
    }

    /**
     * Ends a session the server no longer refreshes: at the end-session URL when there is one and
     * an id token, otherwise locally.
     */
    suspend fun startLogout() {
        val url = baseUrl?.takeIf { !it.isBlank() }
        val idToken = stateStore.current.idToken
        // Both a non-blank URL and an id token are needed for the request. Otherwise the session
        // ends locally.
        if (url != null && idToken != null) {
            val httpUrl = url.toHttpUrl().newBuilder().addQueryParameter("id_token_hint", idToken).build()
            LogoutRequestBlock(Request.Builder().url(httpUrl).get().build(), this).invoke()
        } else {
            EndSessionBlock(this).invoke()
        }
    }

    /** Reads and writes the device session id in the preferences given. */
    class DeviceSessionStore {
        /**
         * Delegates to the companion, so any preferences object can be read, not only
         * "auth_browser".
         */
        fun read(preferences: SharedPreferences): String? = getWatchUserSessionId(preferences)

        fun write(preferences: SharedPreferences, value: String?) = setWatchUserSessionId(preferences, value)
    }

    /** The stored device session of this manager. */
    inner class SessionStore {
        /**
         * Writes null under the device session key in the "auth_browser" preferences.
         */
        fun clear() = setWatchUserSessionId(getPreferences(), null)
    }

    /**
     * The shared preference key below is used both by the repository seed in lazyAccessState and
     * by the session stores.
     */
    companion object {
        /** The device session id the access endpoint hands out, kept in the "auth_browser" preferences. */
        val sessionStore = DeviceSessionStore()

        /**
         * Returns null when no device session id has been stored.
         */
        fun getWatchUserSessionId(jpAuthPreferences: SharedPreferences): String? {
            return jpAuthPreferences.getString("watchUserSessionId", null)
        }

        fun setWatchUserSessionId(jpAuthPreferences: SharedPreferences, value: String?) {
            // Written asynchronously with apply. Passing null stores a null value, which reads
            // back as no session.
            jpAuthPreferences.edit().putString("watchUserSessionId", value).apply()
        }
    }
}
