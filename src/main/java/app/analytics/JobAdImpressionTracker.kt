/*
 * Sends one Snowplow structured "JobAd"/"Impression" event for a set of ad ids, then resumes the
 * continuation so its suspended caller can go on. The user id in the job ad entity comes from the
 * first value of the consent flow. When jobAdEntity returns null, the event goes out with an empty
 * entity list.
 */
package app.analytics

import com.snowplowanalytics.snowplow.event.Structured
import com.snowplowanalytics.snowplow.payload.SelfDescribingJson
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.stateIn

/** Tracks a job ad impression, then resumes [continuation]. */
class JobAdImpressionTracker(
    private val analyticsTracker: AnalyticsTracker,
    private val ids: Set<String>,
    private val continuation: CancellableContinuation<Unit>,
    private val anonymised: Boolean,
) {
    suspend operator fun invoke() {
        // The flow is collected into a new scope until its first value arrives.
        val user =
            analyticsTracker.consentFlowProvider.flow
                .stateIn(CoroutineScope(EmptyCoroutineContext))
                .value

        val event =
            Structured("JobAd", "Impression")
                .entities(
                    analyticsTracker.jobAdEntity(
                        ids = ids,
                        userId = user.consentState,
                    )?.let { mutableListOf(it) } ?: ArrayList<SelfDescribingJson>(),
                )

        analyticsTracker.trackerController.run {
            // The tracker flag is set to the inverse of anonymised, and written only when it
            // differs, before the event is tracked.
            if (userAnonymisation != !anonymised) {
                userAnonymisation = !anonymised
            }
            track(event)
        }
        continuation.resume(Unit)
    }
}
