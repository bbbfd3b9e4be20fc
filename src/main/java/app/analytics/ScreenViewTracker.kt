/*
 * Sends a Snowplow screen view for an article, then resumes the continuation of the suspended
 * caller. The first consent value supplies both the user id for the user entity and the screen
 * view's UUID. The tracker's anonymisation flag is set to !anonymised before tracking.
 */
package app.analytics

import com.snowplowanalytics.snowplow.event.ScreenView
import dk.jp.android.entities.capi.article.Article
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.stateIn

class ScreenViewTracker(
    private val analyticsTracker: AnalyticsTracker,
    private val position: Int?,
    private val article: Article,
    private val entityRef: AnalyticsTracker.ArticleEntityRef?,
    private val anonymised: Boolean,
    private val label: String,
    private val continuation: CancellableContinuation<Unit>,
) {
    suspend operator fun invoke() {
        // Waits for the first consent value.
        val user =
            analyticsTracker.consentFlowProvider.flow
                .stateIn(CoroutineScope(EmptyCoroutineContext))
                .value

        // The article entity comes first and the user entity is appended when not null.
        // filterNotNull then drops a null article entity, so the list can be empty.
        val entities =
            mutableListOf(
                analyticsTracker.articleEntity(
                    position,
                    article,
                    entityRef,
                ),
            ).apply {
                analyticsTracker.userEntity(
                    anonymised = anonymised,
                    userId = user.consentState,
                )?.let { add(it) }
            }.filterNotNull()

        // consentState must be a UUID string. Otherwise UUID.fromString throws here, before track
        // and before the continuation is resumed.
        val event =
            ScreenView(
                label,
                UUID.fromString(user.consentState),
            ).entities(entities)

        analyticsTracker.trackerController.run {
            // Written only when it differs from !anonymised.
            if (userAnonymisation != !anonymised) {
                userAnonymisation = !anonymised
            }
            track(event)
        }
        continuation.resume(Unit)
    }
}
