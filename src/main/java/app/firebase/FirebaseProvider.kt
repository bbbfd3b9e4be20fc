/*
 * Interface only. FirebaseProviderImpl backs it with lazily configured Remote Config and the
 * default Firebase Auth, which FirebaseIdTokenProvider uses for anonymous sign-in.
 */
package app.firebase

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import environment.Environment

/**
 * The Firebase services the app reads (Remote Config and anonymous Auth) and the environments the
 * debug screen lists; one instance is shared (AppModule).
 */
interface FirebaseProvider {
    fun remoteConfig(): FirebaseRemoteConfig

    fun firebaseAuth(): FirebaseAuth

    fun environments(): List<Environment>
}
