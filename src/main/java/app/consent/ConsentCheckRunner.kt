package app.consent

import com.usercentrics.sdk.UsercentricsServiceConsent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ConsentCheckRunner(
    private val set: Set<String>,
    private val list: List<UsercentricsServiceConsent>,
) {
    /**
     * Resumes false when the set is empty, and otherwise true only if every name in the set has a
     * matching entry whose b() is true.
     */
    suspend fun run(scope: CoroutineScope): Boolean =
        suspendCoroutine { continuation ->
            scope.launch(Dispatchers.Default) {
                if (set.isEmpty()) {
                    continuation.resume(false)
                    return@launch
                }
                set
                    .map { itr ->
                        val itt = list.firstOrNull { it.c() == itr }
                        // A name with no entry in the list counts as false; when several entries
                        // match, only the first is used.
                        itt != null && itt.b()
                    }.let { values ->
                        continuation.resume(values.isEmpty() || values.all { it == true })
                    }
            }
        }
}
