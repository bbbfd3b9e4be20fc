// Stand-in for the consent SDK's error type (Usercentrics is not served).
package com.usercentrics.sdk.errors

class UsercentricsError(message: String, cause: Throwable? = null) : Exception(message, cause)
