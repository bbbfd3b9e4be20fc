/*
 * Sends one Snowplow structured event for a podcast playback action, then resumes the continuation
 * of the suspended caller. The first consent value supplies the user id for the optional user
 * entity. The tracker's anonymisation flag is aligned with the constructor flag before the event
 * is tracked.
 */
package app.analytics

import com.snowplowanalytics.snowplow.event.Structured
import com.snowplowanalytics.snowplow.payload.SelfDescribingJson
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.stateIn

/**
 * The category is fixed as "PodcastPlayer", and the action name is the toString of the
 * PlaybackAction. Position is the Long playback position passed in by the caller.
 */
class PodcastPlayerTracker(
    private val analyticsTracker: AnalyticsTracker,
    private val anonymised: Boolean,
    private val action: AnalyticsTracker.PlaybackAction,
    private val episode: PodcastEpisode,
    private val position: Long,
    private val continuation: CancellableContinuation<Unit>,
) {
    suspend operator fun invoke() {
        // Waits for the first consent value.
        val user =
            analyticsTracker.consentFlowProvider.flow
                .stateIn(CoroutineScope(EmptyCoroutineContext))
                .value

        // The label carries the image URL. The property joins description and title, e.g. "Intro |
        // Episode 1". The position is sent as a Double.
        val event =
            Structured("PodcastPlayer", action.toString())
                .label(episode.imageUrl)
                .property("${episode.description} | ${episode.title}")
                .value(position.toDouble())
                .entities(
                    analyticsTracker.userEntity(
                        anonymised = anonymised,
                        userId = user.consentState,
                    )?.let { mutableListOf(it) } ?: ArrayList<SelfDescribingJson>(),
                )

        analyticsTracker.trackerController.run {
            // userAnonymisation ends up as !anonymised and is written only when it differs.
            if (userAnonymisation != !anonymised) {
                userAnonymisation = !anonymised
            }
            track(event)
        }
        // Resuming last means the caller stays suspended until track has been called.
        continuation.resume(Unit)
    }
}
