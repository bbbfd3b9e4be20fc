package dk.jp.android.features.mediaPlayer.podcast

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import model.PodcastEntity
import util.logTag

internal class SavePlaybackStateCoroutine(
    private val service: PodcastService,
    private val entity: PodcastEntity
) {

    suspend fun invokeSuspend() {

        try {

            // When awaitReadyPosition returns null, nothing is inserted.
            service
                .awaitReadyPosition()
                    ?.insert(entity)

        } catch (exception: Exception) {
            // Failures are logged as info and never rethrown to the caller.
            JPLog.logInfoMessage(
                Firebase.crashlytics,
                service.logTag(),
                exception
            )
        }

    }

}
