/*
 * Lists the back-end environments. ACTIVE reads the current one from AuthStateHolder on every
 * access, so a switch there takes effect at once.
 */
package environment

import mock.AuthStateHolder

/**
 * The back-end environment (the debug screen lists them); ACTIVE is the one in use.
 * The tracker's SDK keys are not in the sources, so sdkKey() gives an empty key.
 */
enum class Environment {
    PRODUCTION;

    fun sdkKey(): String = ""

    companion object {
        val ACTIVE: Environment get() = AuthStateHolder.currentEnvironment()

        fun environments(): List<Environment> = entries
    }
}
