/*
 * An IllegalStateException subtype whose message and cause are optional and both default to null.
 */
package dk.jp.common.network

class ExpiredFirebaseIdTokenException(message: String? = null, cause: Throwable? = null) : IllegalStateException(message, cause)
