/*
 * Error carrying a message, tagged with the fixed name DecodingError.
 */
package app.errors

class DecodingError(message: String) : Throwable(message) {
    val errorName = "DecodingError"
}
