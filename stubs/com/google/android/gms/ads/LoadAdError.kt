// Stand-in for Google Mobile Ads' load error (not served): code, message and domain of a failed ad request.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "LoadAdError(code=$code, message=$message, domain=$domain)"

    companion object {
        /** The request went through but no ad was returned (the only answer the stand-in gives). */
        const val ERROR_CODE_NO_FILL = 3
        const val MOBILE_ADS_DOMAIN = "com.google.android.gms.ads"
    }
}
