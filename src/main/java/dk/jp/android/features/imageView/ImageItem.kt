/*
 * Holds a small-image URL, a big-image URL and a caption, all nullable, and makes them Parcelable
 * so one item can travel inside a Bundle.
 */
package dk.jp.android.features.imageView

import android.os.Parcel
import android.os.Parcelable

class ImageItem : Parcelable {
    var smallUrl: String?
    var bigUrl: String?
    var caption: String?

    constructor(smallUrl: String?, bigUrl: String?, caption: String?) {
        this.smallUrl = smallUrl
        this.bigUrl = bigUrl
        this.caption = caption
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them; changing the order on
     * either side would swap fields.
     */
    constructor(parcel: Parcel) {
        smallUrl = parcel.readString()
        bigUrl = parcel.readString()
        caption = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(smallUrl)
        parcel.writeString(bigUrl)
        parcel.writeString(caption)
    }

    /**
     * The companion is named CREATOR because Android's Parcelable machinery looks up that static
     * field to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<ImageItem> {
        override fun createFromParcel(parcel: Parcel): ImageItem {
            return ImageItem(parcel)
        }

        override fun newArray(size: Int): Array<ImageItem?> {
            return arrayOfNulls(size)
        }
    }
}
