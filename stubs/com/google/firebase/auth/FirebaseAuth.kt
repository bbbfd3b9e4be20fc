// Stand-in for Firebase Authentication (not served): no user ever signs in; anonymous sign-in makes
// an anonymous user whose ID token is an unsigned JWT valid for an hour, which the content calls send.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.Base64
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = currentUser ?: AnonymousUser(UUID.randomUUID().toString()).also { currentUser = it }
        // Completes at once with no network call, whereas Firebase signs in through its servers.
        return Tasks.forResult(AuthResult(user))
    }

    companion object { internal val instance = FirebaseAuth() }
}

abstract class FirebaseUser {
    abstract fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult>
}

private class AnonymousUser(private val uid: String) : FirebaseUser() {
    override fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: String) = encoder.encodeToString(json.toByteArray())
        // The token is unsigned (alg none) and forceRefresh is ignored, whereas Firebase returns a
        // Google-signed ID token.
        val token = part("""{"alg":"none","typ":"JWT"}""") + "." +
            part("""{"sub":"$uid","provider_id":"anonymous","iat":$now,"nbf":$now,"exp":${now + 3600}}""") + "."
        return Tasks.forResult(GetTokenResult(token))
    }
}

class GetTokenResult(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.instance
