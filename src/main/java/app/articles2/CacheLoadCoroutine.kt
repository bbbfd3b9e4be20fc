/*
 * Reads stored Frontpage JSON for a set of ids from the article database, decodes each entry, and
 * resumes a waiting continuation with a FetchResult. A failure on one entry is logged and drops
 * only that entry. A failure in the database load turns the whole result into GENERAL_ERROR.
 * invoke resumes the continuation at its end, so a second call on the same instance would resume
 * it twice.
 */
package app.articles2

import app.serialization.SerializationImpl
import dk.jp.android.entities.frapi.frontpage.Frontpage
import dk.jp.common.JPLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.decodeFromString
import app.sync.SyncResult

class CacheLoadCoroutine(
    private val bffService: BffService,
    private val ids: Set<String>,
    private val continuation: CancellableContinuation<FetchResult<Map<String, Frontpage>>>
) {

    @Throws(Exception::class)
    suspend operator fun invoke() {

        val result = try {
            // The loaded map's keys become the result keys, and each value's value field is taken
            // as the stored JSON text, which may be null.
            val map = bffService.database.articleDao().load(ids)
            val list =
                map.entries
                    .mapNotNull { entry -> entry.key to entry.value.value }
                    .mapNotNull { (key, jsonString) ->
                        try {
                            val format = bffService.format
                            val tag = bffService.tag
                            val crashlytics = bffService.crashlytics
                            // Only a SerializationImpl supplies a Json codec. Any other format
                            // throws here, and the catch below logs it and skips the entry, so
                            // with such a format every entry is skipped and the result is CACHE
                            // with an empty map.
                            val codec = when(format){
                                is SerializationImpl -> {
                                    format.json
                                } else -> {
                                    throw IllegalArgumentException().fillInStackTrace()
                                }
                            }

                            val frontpage =
                                if (jsonString.isNullOrBlank()) {
                                    null
                                } else {
                                    try {
                                        codec.decodeFromString<Frontpage>(jsonString)
                                    } catch (cause: Exception) {
                                        JPLog.logException(crashlytics, tag, cause, "")
                                        null
                                    }
                                }

                            // For ids {a, b} where b's JSON is blank, only a is kept and the
                            // result map is {a=frontpage}.
                            frontpage?.let { key to it }

                        } catch (cause: Exception) {
                            JPLog.logException(bffService.crashlytics, bffService.tag, cause.fillInStackTrace(), "")
                            null
                        }
                    }

            FetchResult(SyncResult.CACHE, list.toMap())
        } catch (cause: Exception) {
            JPLog.logException(bffService.crashlytics, bffService.tag, cause.fillInStackTrace())

            FetchResult(SyncResult.GENERAL_ERROR, null, cause)
        }

        // The waiting caller receives the result through the continuation
        continuation.resumeWith(Result.success(result))
    }
}
