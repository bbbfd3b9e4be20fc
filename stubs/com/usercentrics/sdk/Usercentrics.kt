// Stand-in for the Usercentrics consent SDK (not served). No settings server: the services to ask
// about are set through `Usercentrics.services` (by a test or the start); the user's choices are
// stored in SharedPreferences and reported through isReady's status and the banner's callback.
// Obfuscated names as the code calls them: j0_2 = this entry object (c = isReady, a = instance),
// c_2 = logger level; on the SDK object f() = settings data (a() categories, b() services) and
// g() = consents.
package com.usercentrics.sdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.usercentrics.sdk.errors.UsercentricsError
import com.usercentrics.sdk.v2.settings.data.UsercentricsService

enum class c_2 { NONE }

class UsercentricsOptions(val settingsId: String) {
    var defaultLanguage: String? = null; private set
    var loggerLevel: c_2? = null; private set
    fun k(language: String) { defaultLanguage = language }
    fun l(level: c_2) { loggerLevel = level }
}

class UsercentricsServiceConsent(
    val templateId: String,
    val status: Boolean,
    private val type: String,
    private val dataProcessor: String,
    private val version: String,
) {
    fun a() = dataProcessor
    fun b() = status
    fun c() = templateId
    fun d() = type
    fun e() = version
}

class UsercentricsReadyStatus(private val shouldCollectConsent: Boolean, val consents: List<UsercentricsServiceConsent>) {
    fun a(): Boolean? = shouldCollectConsent
}

class UsercentricsCategory(private val slug: String) {
    fun a() = slug
    fun b() = ""
    fun c() = slug
    fun d() = false
}

class UsercentricsCMPData(private val services: List<UsercentricsService>) {
    fun a() = services.map { it.e() }.distinct().map { UsercentricsCategory(it) }
    fun b() = services
}

class UsercentricsSDK internal constructor(private val prefs: SharedPreferences, val options: UsercentricsOptions) {
    fun f() = UsercentricsCMPData(Usercentrics.services)
    fun g(): List<UsercentricsServiceConsent> = Usercentrics.services.map { service ->
        UsercentricsServiceConsent(service.B(), prefs.getBoolean(KEY_PREFIX + service.B(), false),
            if (chosen) "explicit" else "implicit", service.i(), "1")
    }

    val chosen get() = prefs.getBoolean(KEY_CHOSEN, false)

    /** Stores one choice for every service: those in [accepted] as given, the others as denied. */
    fun store(accepted: Set<String>) {
        prefs.edit().apply {
            Usercentrics.services.forEach { putBoolean(KEY_PREFIX + it.B(), it.B() in accepted) }
            putBoolean(KEY_CHOSEN, true)
        }.apply()
    }

    private companion object {
        const val KEY_PREFIX = "consent."
        const val KEY_CHOSEN = "chosen"
    }
}

object Usercentrics {
    /** The services the dialogs ask about (there is no settings server). */
    @Volatile var services: List<UsercentricsService> = emptyList()

    @Volatile private var sdk: UsercentricsSDK? = null

    val instance: UsercentricsSDK
        get() = sdk ?: throw IllegalStateException("Usercentrics.initialize was not called")

    @JvmStatic fun initialize(context: Context, options: UsercentricsOptions) {
        val prefs = context.applicationContext.getSharedPreferences("usercentrics_stand_in_" + options.settingsId, Context.MODE_PRIVATE)
        sdk = UsercentricsSDK(prefs, options)
    }

    @JvmStatic fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            val current = sdk
            if (current == null) onFailure(UsercentricsError("Usercentrics is not initialized"))
            else onSuccess(UsercentricsReadyStatus(!current.chosen, current.g()))
        }
    }
}

object j0_2 {
    @JvmStatic fun c(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) =
        Usercentrics.isReady(onSuccess, onFailure)

    @JvmStatic fun a() = Usercentrics.instance
}
