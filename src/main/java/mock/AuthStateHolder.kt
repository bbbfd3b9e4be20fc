/*
 * Keeps the process-wide debug overrides in one object. The mocked login state is a StateFlow, so
 * collectors see each switch; the consent state, the environment and the debug switch are volatile
 * fields that are read fresh on every call. The paired getters all read the same backing field, so
 * they are different views of one value.
 */
package mock

import app.AuthConstants
import environment.Environment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The debug screen's mocks: login state, consent state and environment. Outside a debug build
 * nothing changes them, so the real states apply (the debug menu is off, see AuthConstants).
 */
object AuthStateHolder {
    private val loginState = MutableStateFlow(AuthState.REAL_STATE)

    /**
     * Volatile, so a write made on one thread is seen by readers on other threads without a lock.
     */
    @Volatile
    private var consentState = ConsentStates.REAL_STATE

    @Volatile
    private var environment = defaultEnvironment()

    @Volatile
    private var debugEnabled = AuthConstants.debug_menu_enabled

    /** The debug switch: debug overlays on article blocks. */
    val isEnabled: Boolean get() = debugEnabled

    fun isDebugEnabled(): Boolean = debugEnabled

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    /**
     * Returns the mutable flow itself, so callers can set the login state directly.
     */
    fun mockedLoginState(): MutableStateFlow<AuthState> = loginState

    val stateFlow: StateFlow<AuthState> get() = loginState

    val state: AuthState get() = loginState.value

    /** The mocked consent state, read by MockConsentManager on every call. */
    val currentState: ConsentStates get() = consentState

    fun mockedConsentState(): ConsentStates = consentState

    fun setMockedConsentState(state: ConsentStates) {
        consentState = state
    }

    fun defaultEnvironment(): Environment = Environment.PRODUCTION

    fun currentEnvironment(): Environment = environment

    /** Switches the environment, then runs [onSwitched]. */
    fun switchEnvironment(newEnvironment: Environment, onSwitched: () -> Unit = {}) {
        // The callback runs after the write, so ACTIVE already gives the new environment when it
        // runs.
        environment = newEnvironment
        onSwitched()
    }
}
