/*
 * A one-field event, where consentState is a getter that returns applicationIdForReporting
 * unchanged.
 */
package app.model

/**
 * The id the tracker reports under (a UUID string): the device's id with consent, otherwise the
 * anonymous placeholder. The trackers read it as consentState.
 */
data class ConsentStateEvent(val applicationIdForReporting: String) {
    val consentState: String get() = applicationIdForReporting
}
