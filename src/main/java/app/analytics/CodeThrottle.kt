/*
 * Runs a block at most once per time window; other calls inside the window are dropped without
 * running their block.
 */
package app.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.EmptyCoroutineContext

data class CodeThrottle(private val thresholdMillis: Long = 500) {
    private var ready = AtomicBoolean(true)
    fun throttle(body: suspend () -> Unit) {
        // compareAndSet lets only one caller claim the flag. With the default 500 ms, calls at 0
        // and 300 ms run once, and a call at 600 ms runs again.
        if (ready.compareAndSet(true, false)) {
            // Allow the next call again once the threshold has passed
            CoroutineScope(
                EmptyCoroutineContext
            ).launch(Dispatchers.Default) {
                delay(thresholdMillis)
                ready.set(true)
            }
            CoroutineScope(
                EmptyCoroutineContext
            ).launch(Dispatchers.Main) {
                body()
            }
        }
    }
}
