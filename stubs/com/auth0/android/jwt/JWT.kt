// Stand-in for the auth0 JWT decoder (not served): reads the "exp" and "nbf" claims (seconds) from
// the token's payload; it does not check the signature.
package com.auth0.android.jwt

import org.json.JSONObject
import java.util.Base64
import java.util.Date

class JWT(token: String) {
    private val payload: JSONObject = token.split('.').let { parts ->
        require(parts.size == 3) { "not a JWT: ${parts.size} parts" }
        JSONObject(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8))
    }

    val expiresAt: Date? get() = dateClaim("exp")
    val notBefore: Date? get() = dateClaim("nbf")

    private fun dateClaim(name: String) =
        if (payload.has(name)) Date(payload.getLong(name) * 1000) else null
}
