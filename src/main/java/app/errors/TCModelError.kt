/*
 * Error whose message names the field and the rejected value, tagged TCModelError.
 */
package app.errors

class TCModelError(fieldName: String, passedValue: Any, msg: String = "") :
    Throwable("invalid value $passedValue passed for $fieldName $msg") {
    val errorName = "TCModelError"
}
