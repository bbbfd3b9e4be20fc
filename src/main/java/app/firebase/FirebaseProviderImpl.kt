/*
 * Hands out the default Firebase Remote Config and Auth instances, and Remote Config gets the
 * injected settings on first access.
 */
package app.firebase

import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.remoteConfig
import environment.Environment

/** Remote Config with the app's fetch settings, and Firebase Auth. */
class FirebaseProviderImpl(private val remoteConfigSettings: FirebaseRemoteConfigSettings) : FirebaseProvider {
    /**
     * By lazy, the settings are applied once, on the first remoteConfig() call.
     * setConfigSettingsAsync returns a Task that is not awaited, so they may still be pending when
     * that first caller uses the instance.
     */
    private val remoteConfig: FirebaseRemoteConfig by lazy {
        Firebase.remoteConfig.also { it.setConfigSettingsAsync(remoteConfigSettings) }
    }

    override fun remoteConfig(): FirebaseRemoteConfig = remoteConfig

    override fun firebaseAuth(): FirebaseAuth = Firebase.auth

    override fun environments(): List<Environment> = Environment.environments()
}
