// Stand-in for Firebase Authentication (not served): no sign-in service, so there is never a
// current user and signing in fails.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? get() = null

    fun signInAnonymously(): Task<AuthResult> =
        Tasks.forException(IllegalStateException("no sign-in service in this build"))

    companion object { internal val instance = FirebaseAuth() }
}

abstract class FirebaseUser {
    abstract fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult>
}

class GetTokenResult(val token: String?)

class AuthResult private constructor()

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.instance
