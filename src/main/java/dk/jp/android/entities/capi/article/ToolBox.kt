/*
 * Holds one embed's id, source and html fields and lets Android pass it between components as a
 * Parcelable, writing and reading each field by hand.
 */
package dk.jp.android.entities.capi.article

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * An embed, referenced from the body by a toolbox tag with its id. toolboxSource tells which of
 * the code fields holds the html.
 */
@IgnoreExtraProperties
@kotlinx.serialization.Serializable
data class ToolBox (
    var id : Int? = null,
    var toolboxSource : String? = null,
    var facebookEmbedCode : String? = null,
    var socialMediaEmbeddedCode : String? = null,
    var watchEmbeddedCode : String? = null,
    var otherToolsCode : String? = null,
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * A Parcel carries no field names, so this write order must match the read order in
     * createFromParcel; adding or moving a field means changing both sides.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue rather than writeInt keeps a null id; it is read back with readValue and cast
        // to Int?.
        parcel.writeValue(id)
        parcel.writeString(toolboxSource)
        parcel.writeString(facebookEmbedCode)
        parcel.writeString(socialMediaEmbeddedCode)
        parcel.writeString(watchEmbeddedCode)
        parcel.writeString(otherToolsCode)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ToolBox> {
            override fun createFromParcel(parcel: Parcel): ToolBox = ToolBox(
                id = parcel.readValue(Int::class.java.classLoader) as Int?,
                toolboxSource = parcel.readString(),
                facebookEmbedCode = parcel.readString(),
                socialMediaEmbeddedCode = parcel.readString(),
                watchEmbeddedCode = parcel.readString(),
                otherToolsCode = parcel.readString(),
            )

            // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
            override fun newArray(size: Int): Array<ToolBox?> = arrayOfNulls(size)
        }
    }
}
