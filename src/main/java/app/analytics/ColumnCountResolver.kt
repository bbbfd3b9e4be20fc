/*
 * Parses a column count with a default: " 3 " gives 3, while "0", "-2", "x" or null give 1.
 */
package app.analytics

/**
 * The number of list columns a front page or template asks for in its metadata value; one column
 * unless the value is a positive number.
 */
object ColumnCountResolver {
    fun resolve(value: String?): Int = value?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: 1
}
