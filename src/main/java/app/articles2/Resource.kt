/*
 * Holds a loaded value, its status and an optional message; each companion factory decides which
 * of those fields gets filled.
 */
package app.articles2

/** A loaded value with its state, as list screens observe it. */
data class Resource<out T>(
    val status: ResourceStatus,
    val data: T?,
    val message: String?
) {
    enum class ResourceStatus {
        SUCCESS,
        ERROR,
        LOADING
    }

    companion object {
        fun <T> success(data: T?): Resource<T> =
            Resource(ResourceStatus.SUCCESS, data, null)

        /**
         * Data is always null here, and the message is null when the throwable or its own message
         * is null.
         */
        fun <T> error(throwable: Throwable?): Resource<T> =
            Resource(ResourceStatus.ERROR, null, throwable?.message)

        /**
         * Unlike error, loading keeps data, so a screen can go on showing its old value while the
         * new load runs.
         */
        fun <T> loading(data: T?): Resource<T> =
            Resource(ResourceStatus.LOADING, data, null)
    }
}
