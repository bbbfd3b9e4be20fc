/*
 * Holds one value and queues callbacks that ask for it before it arrives. observe runs a callback
 * at once if a value is set; otherwise the callback waits until resolve.
 */
package app.banner

internal class ValueWaiter {

    @Volatile private var value: Any? = null

    private val callbacks = ArrayList<(Any?) -> Unit>()

    fun reset() {
        callbacks.clear()
        clearValue()
    }

    /**
     * Empties the queue before invoking, so each waiting callback runs once.
     */
    fun resolve(value: Any?) {
        this.value = value
        val callbacksCopy = callbacks.toList()
        callbacks.clear()
        callbacksCopy.forEach { callback ->
            callback?.invoke(value)
        }
    }

    fun clearValue() {
        value = null
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(): T? = value as? T

    @Suppress("UNCHECKED_CAST")
    fun <T> observe(callback: (T) -> Unit) {
        val currentValue = value
        // A null value counts as unset, so after resolve(null) new observers are queued again.
        if (currentValue != null) {
            callback(currentValue as T)
        } else {
            callbacks.add(callback as (Any?) -> Unit)
        }
    }

}
