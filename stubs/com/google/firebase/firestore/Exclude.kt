// Stand-in for Firebase Firestore (not served): the mapping annotation the entities carry; nothing reads it.
package com.google.firebase.firestore

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
