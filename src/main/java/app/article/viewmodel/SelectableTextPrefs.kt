/*
 * Process-wide flags kept in AtomicBooleans so any thread can read or set them, plus a typed
 * Bundle lookup.
 */
package app.article.viewmodel

import android.os.Build
import android.os.Bundle
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether article text can be selected. Read by the block holders when they bind; nothing in the
 * app changes it, so article text stays not selectable.
 */
object SelectableTextPrefs {
    val selectable = AtomicBoolean(false)
}

/**
 * Private, but shouldTrackState hands out this same instance, so all callers share one flag.
 */
private val trackState = AtomicBoolean(false)

/**
 * Whether the shown article may be tracked: set by the article screen, true while its content is
 * not behind the paywall.
 */
fun shouldTrackState(): AtomicBoolean = trackState

/** The typed [Bundle.getSerializable] of API 33 and later (callers check the version). */
@androidx.annotation.RequiresApi(Build.VERSION_CODES.TIRAMISU)
fun <T : Serializable> Bundle.getTypedSerializable(key: String, clazz: Class<T>): T? =
    getSerializable(key, clazz)
