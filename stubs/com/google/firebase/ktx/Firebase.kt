// Stand-in for Firebase's older ktx entry object (Firebase is not served).
package com.google.firebase.ktx

object Firebase
