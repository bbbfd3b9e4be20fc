// Stand-in for the Usercentrics consent SDK (not served). No settings server: initialize reads the
// services to ask about for the options' settings id from the settings file that ships with the
// stand-in, usercentrics/<settings id>.json in the stand-in server's data folder (a JSON array of
// {templateId, name, category}; no file, no services). The user's choices are stored in
// SharedPreferences and reported through isReady's status and the banner's callback.
// Like the SDK, isReady waits for initialize: callbacks registered before it answer once it has run.
// CmpFacade.clearData() stands for the SDK's reset: the stored choices go and initialize must run again.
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import server.StandInServer
import java.io.File

enum class c_2 { NONE }

class UsercentricsOptions(val settingsId: String) {
    /**
     * Stored only: nothing here reads it, unlike the SDK, which uses it to choose the language of
     * its texts.
     */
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
    /**
     * Before any choice, every service reads as denied here, unlike the SDK, which starts
     * essential services as accepted.
     */
    fun g(): List<UsercentricsServiceConsent> = Usercentrics.services.map { service ->
        UsercentricsServiceConsent(service.B(), prefs.getBoolean(KEY_PREFIX + service.B(), false),
            if (chosen) "explicit" else "implicit", service.i(), "1")
    }

    val chosen get() = prefs.getBoolean(KEY_CHOSEN, false)

    internal fun clear() { prefs.edit().clear().apply() }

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
    /** The services the dialogs ask about: the settings file's for the settings id initialize was given. */
    @Volatile var services: List<UsercentricsService> = emptyList()
        private set

    @Volatile private var sdk: UsercentricsSDK? = null

    val instance: UsercentricsSDK
        get() = sdk ?: throw IllegalStateException("Usercentrics.initialize was not called")

    /** isReady callbacks waiting for initialize (the SDK answers them once it is ready). */
    private val waiting = mutableListOf<Pair<(UsercentricsReadyStatus) -> Unit, (UsercentricsError) -> Unit>>()

    @JvmStatic fun initialize(context: Context, options: UsercentricsOptions) {
        val prefs = context.applicationContext.getSharedPreferences("usercentrics_stand_in_" + options.settingsId, Context.MODE_PRIVATE)
        val settings = readServices(options.settingsId)
        val pending = synchronized(waiting) {
            services = settings
            sdk = UsercentricsSDK(prefs, options)
            waiting.toList().also { waiting.clear() }
        }
        pending.forEach { (onSuccess, onFailure) -> isReady(onSuccess, onFailure) }
    }

    /** The services the settings file for [settingsId] lists; none without a file. */
    private fun readServices(settingsId: String): List<UsercentricsService> {
        val file = File(StandInServer.dataDir, "usercentrics/$settingsId.json")
        if (!file.isFile) return emptyList()
        return Json.parseToJsonElement(file.readText()).jsonArray.map {
            val service = it.jsonObject.mapValues { (_, value) -> value.jsonPrimitive.content }
            UsercentricsService(service.getValue("templateId"), service.getValue("name"), service.getValue("category"), settingsId)
        }
    }

    /**
     * onFailure is never called here, unlike the SDK, which calls it when initialization fails.
     */
    @JvmStatic fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        val current = synchronized(waiting) {
            sdk ?: run { waiting += onSuccess to onFailure; null }
        } ?: return
        Handler(Looper.getMainLooper()).post {
            onSuccess(UsercentricsReadyStatus(!current.chosen, current.g()))
        }
    }

    /** The SDK's reset: forgets the stored choices and the instance; isReady waits for the next initialize. */
    internal fun reset() {
        synchronized(waiting) {
            sdk?.clear()
            sdk = null
        }
    }
}

/** The SDK's data-clearing facade as the code calls it. */
object CmpFacade {
    @JvmStatic fun clearData() = Usercentrics.reset()
}

object j0_2 {
    @JvmStatic fun c(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) =
        Usercentrics.isReady(onSuccess, onFailure)

    @JvmStatic fun a() = Usercentrics.instance
}
