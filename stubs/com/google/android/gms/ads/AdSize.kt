// Stand-in for Google Mobile Ads' banner size (not served).
package com.google.android.gms.ads

data class AdSize(val width: Int, val height: Int)
