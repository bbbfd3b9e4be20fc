/*
 * Builds and sends Snowplow events for screen views, article views, job-ad impressions and podcast
 * playback. Each public track call first reads the current consent state from the device
 * information flow to decide whether the event is anonymised. It then builds the event with
 * self-describing entities for the article, the user or the job ads. Article, job-ad and podcast
 * events are handed to helper classes on the Default dispatcher, and the caller stays suspended
 * until that helper resumes the continuation it was given. Plain screen views are sent directly
 * from the caller's coroutine.
 */
package app.analytics

import android.content.Context
import app.auth.AuthManager
import app.auth.DeviceInformationProvider
import app.model.ConsentStateEvent
import com.snowplowanalytics.snowplow.Snowplow
import com.snowplowanalytics.snowplow.controller.TrackerController
import com.snowplowanalytics.snowplow.event.ScreenView
import com.snowplowanalytics.snowplow.payload.SelfDescribingJson
import dk.jp.android.entities.capi.article.Article
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume

/**
 * The tracker (Snowplow): screen views with the article and user entities, job-ad impressions and
 * podcast playback. Without the tracking consent events go out anonymised under the placeholder id.
 */
class AnalyticsTracker(
    applicationContext: Context,
    deviceInformation: DeviceInformationProvider,
    private val authManager: AuthManager,
) {
    /** Where an opened article came from, when it came from outside the app. */
    enum class ArticleEntityRef {
        NOTIFICATION,
        APPLINK,
    }

    enum class PlaybackAction {
        Started,
        SkippedFrom,
        SkippedTo,
        StoppedDone,
        StoppedManual,
        StoppedAppClose,
    }

    /** The id to report under, as the device information hands it out. */
    class ConsentFlowProvider(private val deviceInformation: DeviceInformationProvider) {
        /**
         * This is a getter, so every read asks the device information for a new flow.
         */
        val flow: Flow<ConsentStateEvent> get() = deviceInformation.consentStateFlow()
    }

    val consentFlowProvider = ConsentFlowProvider(deviceInformation)

    /**
     * Created once per tracker with the fixed namespace and collector address.
     */
    val trackerController: TrackerController =
        Snowplow.createTracker(applicationContext, NAMESPACE, COLLECTOR_ENDPOINT)

    private val scope = CoroutineScope(EmptyCoroutineContext)

    /** Anonymised unless the user's id may be reported. */
    private suspend fun isAnonymised(): Boolean = consentFlowProvider.flow.first().consentState == ANONYMOUS_ID

    /**
     * Never returns null despite the nullable type. Position and entityRef go in as null when
     * absent, and the referer is the enum's name, such as NOTIFICATION.
     */
    fun articleEntity(position: Int?, article: Article, entityRef: ArticleEntityRef?): SelfDescribingJson? =
        SelfDescribingJson(
            ARTICLE_SCHEMA,
            mapOf(
                "articleId" to article.id,
                "sectionId" to article.homeSectionId,
                "sectionName" to article.homeSectionName,
                "locked" to article.locked,
                "position" to position,
                "externalReferer" to entityRef?.name,
            ),
        )

    fun userEntity(anonymised: Boolean, userId: String): SelfDescribingJson? {
        // Reads the access state's value at the time of the call, not one taken when tracking
        // began.
        val access = authManager.userAccessData().value
        // The sso id is left out (null) when the event is anonymised; the login and access flags
        // are sent either way.
        return SelfDescribingJson(
            USER_SCHEMA,
            mapOf(
                "userId" to userId,
                "anonymised" to anonymised,
                "loggedIn" to access.isLoggedIn,
                "ssoId" to if (anonymised) null else access.ssoId,
                "hasAccess" to access.grantAccess,
            ),
        )
    }

    /**
     * The ids are sent as a list, in the set's iteration order.
     */
    fun jobAdEntity(ids: Set<String>, userId: String): SelfDescribingJson? =
        SelfDescribingJson(JOB_AD_SCHEMA, mapOf("jobAdIds" to ids.toList(), "userId" to userId))

    /** A screen view of an article, with the article's entity. */
    suspend fun trackArticleView(label: String, article: Article, position: Int?, entityRef: ArticleEntityRef?) {
        // Consent is read before suspending, so the event uses the state at the time of the call.
        val anonymised = isAnonymised()
        // The caller resumes only when ScreenViewTracker resumes the continuation. If the caller
        // is cancelled first, the launched job keeps running in the tracker's own scope.
        suspendCancellableCoroutine { continuation ->
            scope.launch(Dispatchers.Default) {
                ScreenViewTracker(this@AnalyticsTracker, position, article, entityRef, anonymised, label, continuation).invoke()
            }.invokeOnCompletion(ScreenViewErrorLogger)
        }
    }

    /** A screen view of a screen that shows no article. */
    suspend fun trackScreenView(label: String) {
        val anonymised = isAnonymised()
        val user = consentFlowProvider.flow.first()
        // The consent state serves as both the event id and the user id. UUID.fromString throws
        // IllegalArgumentException for a string not in UUID form, and then no event is tracked.
        val event = ScreenView(label, UUID.fromString(user.consentState))
            .entities(listOfNotNull(userEntity(anonymised = anonymised, userId = user.consentState)))
        trackerController.run {
            if (userAnonymisation != !anonymised) {
                userAnonymisation = !anonymised
            }
            // Sent from the caller's coroutine rather than the tracker's scope, unlike the other
            // track calls.
            track(event)
        }
    }

    suspend fun trackJobAdImpression(ids: Set<String>) {
        val anonymised = isAnonymised()
        // Suspends until JobAdImpressionTracker resumes the continuation; JobAdErrorLogger runs
        // when the launched job completes.
        suspendCancellableCoroutine { continuation ->
            scope.launch(Dispatchers.Default) {
                JobAdImpressionTracker(this@AnalyticsTracker, ids, continuation, anonymised).invoke()
            }.invokeOnCompletion(JobAdErrorLogger)
        }
    }

    suspend fun trackPodcast(episode: PodcastEpisode, action: PlaybackAction, position: Long) {
        val anonymised = isAnonymised()
        // The same hand-off as the article view, with PodcastPlayerTracker resuming the caller and
        // PodcastErrorLogger attached to the job's completion.
        suspendCancellableCoroutine { continuation ->
            scope.launch(Dispatchers.Default) {
                PodcastPlayerTracker(this@AnalyticsTracker, anonymised, action, episode, position, continuation).invoke()
            }.invokeOnCompletion(PodcastErrorLogger)
        }
    }

    companion object {
        /** The id reported without consent (see AppDeviceInformation.consentStateFlow). */
        const val ANONYMOUS_ID = "99999999-9999-9999-9999-999999999999"
        const val NAMESPACE = "app"

        /** The collector's address is not in the sources; the stand-in tracker sends nothing. */
        const val COLLECTOR_ENDPOINT = "https://collector.invalid"
        /**
         * Iglu schema URIs for the article, user and job-ad entities built above.
         */
        const val ARTICLE_SCHEMA = "iglu:app/article/jsonschema/1-0-0"
        const val USER_SCHEMA = "iglu:app/user/jsonschema/1-0-0"
        const val JOB_AD_SCHEMA = "iglu:app/job_ad/jsonschema/1-0-0"
    }
}
