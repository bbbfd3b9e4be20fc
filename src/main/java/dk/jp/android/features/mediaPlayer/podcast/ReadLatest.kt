package dk.jp.android.features.mediaPlayer.podcast

class ReadLatest(private val service: PodcastService) {
    /**
     * Returns player.currentPosition unchanged, with no fallback.
     */
    suspend fun invoke(): Long {
        return service.player.currentPosition
    }
}
