/*
 * One function that always returns the same fixed tag string.
 */
package app.auth2

/** The tag SwitchingAuthManager logs under. */
internal object LogTag {
    fun get(): String = "SwitchingAuthManager"
}
