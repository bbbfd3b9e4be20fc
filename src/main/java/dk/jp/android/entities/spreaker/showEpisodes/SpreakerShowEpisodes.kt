/*
 * Wraps a Response for serialization and parceling, and its parcel form is just the Response's
 * own. The companion also builds the episodes endpoint URL for a show id.
 */
package dk.jp.android.entities.spreaker.showEpisodes

import android.os.Parcel
import android.os.Parcelable
import okhttp3.HttpUrl.Companion.toHttpUrl

@kotlinx.serialization.Serializable
data class SpreakerShowEpisodes(var response: Response = Response()) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        this.response.writeToParcel(dest, flags)
    }

    private constructor(parcel: Parcel) : this(Response.CREATOR.createFromParcel(parcel))

    companion object Utils {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SpreakerShowEpisodes> {
            override fun newArray(size: Int) = arrayOfNulls<SpreakerShowEpisodes>(size)
            override fun createFromParcel(parcel: Parcel) = SpreakerShowEpisodes(parcel)
        }

        // toHttpUrl throws IllegalArgumentException if the built string does not parse. The id
        // goes in unescaped, so a slash in it adds path segments.
        fun getHttpUrlFromId(id: String) = "https://api.spreaker.com/v2/shows/${id}/episodes".toHttpUrl()
    }
}
