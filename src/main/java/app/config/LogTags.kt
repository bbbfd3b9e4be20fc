/*
 * Fixed log tags for the remote-config classes, one object each, plus an extension that gives any
 * object's runtime simple name as its tag.
 */
package app.config

/** Log tags of the remote-config repositories. */
object UpdateLogTag {
    fun get(): String = "AppUpdateRepository"
}

object ConfigLogTag {
    fun get(): String = "ConfigRefresher"
}

object StatusLogTag {
    fun get(): String = "StatusMessageRepository"
}

object SubscriptionLogTag {
    fun get(): String = "SubscriptionMatrixRepository"
}

/** The log tag of a config class: its simple name. */
internal fun Any.logTag(): String = javaClass.simpleName
