package app.articles2

/** A loaded value with its state, as list screens observe it. */
data class ReadingListFetchResult<out T>(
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
        fun <T> success(data: T?): ReadingListFetchResult<T> =
            ReadingListFetchResult(ResourceStatus.SUCCESS, data, null)

        fun <T> error(throwable: Throwable?): ReadingListFetchResult<T> =
            ReadingListFetchResult(ResourceStatus.ERROR, null, throwable?.message)

        fun <T> loading(data: T?): ReadingListFetchResult<T> =
            ReadingListFetchResult(ResourceStatus.LOADING, data, null)
    }
}
