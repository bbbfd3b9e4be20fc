// Stand-in for Firebase's network failure type (Firebase is not served): thrown by nothing here,
// caught by the content code.
package com.google.firebase

class FirebaseNetworkException(message: String) : Exception(message)
