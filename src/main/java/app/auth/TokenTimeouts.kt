package app.auth

/** Timing of the token calls. */
object TokenTimeouts {
    /** How long a token refresh may take before it counts as failed (as for the content token). */
    fun tokenTimeoutMillis(): Long = 10_000L
}
