/*
 * Decides whether every listed template id has a granted consent, computing the answer on the
 * default dispatcher and handing it back to the suspended caller.
 */
package app.consent

import com.usercentrics.sdk.UsercentricsServiceConsent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ConsentCheckRunner(
    private val templateIds: Set<String>,
    private val consents: List<UsercentricsServiceConsent>,
) {
    suspend fun run(scope: CoroutineScope): Boolean =
        suspendCoroutine { continuation ->
            scope.launch(Dispatchers.Default) {
                // An empty set of template ids gives false.
                if (templateIds.isEmpty()) {
                    continuation.resume(false)
                    return@launch
                }
                templateIds
                    .map { templateId ->
                        val consent = consents.firstOrNull { it.c() == templateId }
                        // A template with no matching consent counts as not granted, and only the
                        // first consent whose c() equals the id is checked. For example, ids {A,
                        // B} with A granted and B absent map to [true, false], which gives false.
                        consent != null && consent.b()
                    }.let { values ->
                        continuation.resume(values.isEmpty() || values.all { it == true })
                    }
            }
        }
}
