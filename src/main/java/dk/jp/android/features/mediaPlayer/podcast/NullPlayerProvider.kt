package dk.jp.android.features.mediaPlayer.podcast

import p7.n_2

/**
 * Provider that never supplies a player: every call returns null.
 */
object NullPlayerProvider : () -> n_2? {
    override fun invoke(): n_2? = null
}
