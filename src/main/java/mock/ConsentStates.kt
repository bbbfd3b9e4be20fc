/*
 * The consent states a debug screen can force; every value except REAL_STATE stands for a single
 * consent being on.
 */
package mock

/**
 * The consent states the debug screen can mock. MockConsentManager turns on the one consent each
 * state names; REAL_STATE passes the real manager's answers through.
 */
enum class ConsentStates {
    REAL_STATE,
    CONSENT_DEPENDENT_BANNER_ADS,
    EXTERNAL_WEB_CONTENT,
    GEMIUS,
    FIREBASE_ANALYTICS,
    FIREBASE_PERFORMANCE,
    SENDING_TRACKING_INFO_TO_SNOWPLOW,
}
