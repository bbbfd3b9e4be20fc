/*
 * Holds one page of Spreaker show episodes and the URL of the next page, with kotlinx
 * serialization and hand-written parceling. writeToParcel writes the item count, each item, then
 * nextUrl, and the private constructor reads them back in that order.
 */
package dk.jp.android.entities.spreaker.showEpisodes

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

@kotlinx.serialization.Serializable
data class Response(var items: List<Item> = emptyList(), @kotlinx.serialization.SerialName("next_url") var nextUrl: String? = null) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(items.size)
        this.items.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(nextUrl)
    }

    /**
     * List(size) calls the Item creator once per index, so the items are read before nextUrl,
     * matching the write order.
     */
    private constructor(parcel: Parcel) : this(List(parcel.readInt()) { parcelableCreator<Item>().createFromParcel(parcel) }, parcel.readString())

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Response> {
            override fun createFromParcel(parcel: Parcel) = Response(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Response>(size)
        }
    }
}
