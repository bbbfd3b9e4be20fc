package mock

/**
 * The consent states the debug screen can mock. MockConsentManager turns one switch on per state
 * and reads them by position: 1 banner ads, 2 external web content, 3 Gemius, 4 Firebase
 * Analytics, 5 Firebase Performance, 6 Snowplow.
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
