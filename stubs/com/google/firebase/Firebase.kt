// Stand-in for Firebase's common entry object (Firebase is not served): the receiver of the
// Firebase.crashlytics / analytics / messaging / remoteConfig accessors.
package com.google.firebase

object Firebase
