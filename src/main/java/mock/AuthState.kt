/*
 * The login states a debug screen can force; every value except REAL_STATE overrides the access
 * data the real manager publishes.
 */
package mock

/**
 * The login states the debug screen can mock. REAL_STATE passes the real manager's data through;
 * the others stand for one kind of user (see SwitchingAuthManager).
 */
enum class AuthState {
    REAL_STATE,
    LOGGED_OUT,
    LOGGED_IN,
    SUBSCRIBER_ACCESS,
    SUBSCRIBER_ACCESS_LIGHT,
    SUBSCRIBER_DEVICE_LIMIT_REACHED,
    IP_ACCESS,
    AD_FREE_ACCESS,
    GIFT_ACCESS,
    READING_LIST_ACCESS,
}
