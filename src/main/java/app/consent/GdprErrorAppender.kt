/*
 * Appends a load-failure line with the error message to the shared text, then resumes the
 * continuation with the updated text.
 */
package app.consent

import com.usercentrics.sdk.errors.UsercentricsError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class GdprErrorAppender(
    private val text: Ref.ObjectRef<String>,
    private val error: UsercentricsError,
) {
    fun runSuspend(cont: Continuation<String>) {
        text.element =
            text.element + "\n\nFailed to load Usercentrics: " + error.message
        cont.resume(text.element)
    }
}
