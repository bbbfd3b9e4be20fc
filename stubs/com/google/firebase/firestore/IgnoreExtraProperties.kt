// Stand-in for Firebase Firestore (not served): the mapping annotation the entities carry; nothing reads it.
package com.google.firebase.firestore

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
