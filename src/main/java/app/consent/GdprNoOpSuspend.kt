/*
 * Accepts a continuation and returns without using it.
 */
package app.consent

import kotlin.coroutines.Continuation

internal class GdprNoOpSuspend {
    fun runSuspend(cont: Continuation<Unit>) {
    }
}
