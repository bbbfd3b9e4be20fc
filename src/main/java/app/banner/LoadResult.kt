/*
 * Turns a service instance and an optional Result into a single Success or Failure.
 */
package app.banner

import com.usercentrics.sdk.errors.NotInitializedException
import com.usercentrics.sdk.errors.NotReadyException

sealed class LoadResult {

    class Success(val value: UsercentricsService) : LoadResult()
    class Failure(val cause: Throwable) : LoadResult()

    companion object {

        /**
         * Checks run in order. Any exception wins, then a missing service gives
         * NotInitializedException, then a successful result gives Success. A null result with a
         * service present gives NotReadyException.
         */
        fun fromResult(cmp: UsercentricsService?, result: Result<UsercentricsService?>?): LoadResult =
            when {
                result?.exceptionOrNull() != null -> Failure(result.exceptionOrNull()!!)
                cmp == null -> Failure(NotInitializedException())
                result?.isSuccess == true -> Success(cmp)
                else -> Failure(NotReadyException())
            }
    }
}
