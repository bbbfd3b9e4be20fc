/*
 * Error with a message and optional cause, tagged by name GVLError.
 */
package app.errors

class GVLError(override val message: String, cause: Throwable?) : Throwable(message, cause) {
    val errorName = "GVLError"
}
