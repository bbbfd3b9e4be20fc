// Stand-in for Firebase Remote Config (not served). Serves the defaults the code sets, overlaid by
// the activated values. There is no server: `publish` (for a test or the start) stages values the
// way the console would, and fetchAndActivate activates them (true when that changed anything).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, String>()
    private val published = mutableMapOf<String, String>()
    private val active = mutableMapOf<String, String>()
    var settings = FirebaseRemoteConfigSettings(); private set

    @Synchronized fun publish(values: Map<String, String>) { published.putAll(values) }

    @Synchronized fun setDefaultsAsync(values: Map<String, Any>): Task<Void> {
        defaults.putAll(values.mapValues { it.value.toString() })
        return Tasks.forResult<Void>(null)
    }

    @Synchronized fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult<Void>(null)
    }

    /**
     * The stored settings' minimumFetchIntervalInSeconds is ignored here, unlike the library,
     * which serves the last fetch until that interval has passed.
     */
    @Synchronized fun fetchAndActivate(): Task<Boolean> {
        val changed = published != active
        active.clear(); active.putAll(published)
        return Tasks.forResult(changed)
    }

    @Synchronized fun getValue(key: String) = FirebaseRemoteConfigValue(active[key] ?: defaults[key] ?: "")

    @Synchronized fun getKeysByPrefix(prefix: String): Set<String> =
        (defaults.keys + active.keys).filter { it.startsWith(prefix) }.toSortedSet()

    companion object { internal val instance = FirebaseRemoteConfig() }
}

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString() = value
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long = 0) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 0
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

val Firebase.remoteConfig: FirebaseRemoteConfig get() = FirebaseRemoteConfig.instance

operator fun FirebaseRemoteConfig.get(key: String) = getValue(key)

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit) =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()
