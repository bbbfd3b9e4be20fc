/*
 * Prints log lines to standard output, filtered by the level given at construction.
 */
package app.logging

import app.logger.Logger
import app.models.LogLevel

internal class ConsoleLogger(private val level: LogLevel) : Logger {

    /**
     * A null cause gives an empty suffix; otherwise the full stack trace is appended.
     */
    private fun Throwable?.toSuffix() = this?.let { " | cause: ${it.stackTraceToString()}" } ?: ""
    private fun printLog(logLevel: LogLevel, message: String, cause: Throwable?) {
        val printedMessage = "[USERCENTRICS_UI][${logLevel.name}] $message${cause.toSuffix()}"
        println(printedMessage)
    }

    override fun logError(message: String, cause: Throwable?) {
        // Prints when the configured level's ordinal is at or above ERROR's, so the check depends
        // on the declaration order of LogLevel.
        if (level.ordinal >= LogLevel.ERROR.ordinal) {
            printLog(LogLevel.ERROR, message, cause)
        }
    }

    override fun logWarning(message: String, cause: Throwable?) {
        if (level.ordinal >= LogLevel.WARNING.ordinal) {
            printLog(LogLevel.WARNING, message, cause)
        }
    }

    override fun logDebug(message: String, cause: Throwable?) {
        // Uses equality rather than an ordinal comparison, so debug lines print only when the
        // level is exactly DEBUG.
        if (level == LogLevel.DEBUG) {
            printLog(LogLevel.DEBUG, message, cause)
        }
    }

    companion object

}
