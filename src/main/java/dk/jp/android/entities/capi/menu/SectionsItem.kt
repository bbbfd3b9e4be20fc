/*
 * Models a menu section that may nest further sections under children, and can be serialized,
 * mapped from Firestore (which skips unknown fields) and passed as a Parcelable. Display text
 * prefers a localized string resource over the plain title, and a null url falls back to a
 * default. writeToParcel and Creator.createFromParcel must read and write the same fields in the
 * same order, with a flag int before each nullable value.
 */
package dk.jp.android.entities.capi.menu

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.analytics.nonBlankOrNull
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.features.articleList.ArticleListViewModel
import dk.jp.common.JPLog
import kotlinx.serialization.Serializable

@Serializable
@IgnoreExtraProperties
public data class SectionsItem(
    public var children: List<SectionsItem>? = null,

    public var type: String? = "",

    public var title: String? = "",

    public var url: String? = "",

    /**
     * Resource ID for the localized display name of this section
     */
    public var titleStringResource: Int? = null
) : Parcelable {
    /**
     * Returns null only when neither the resource nor title gives a usable value; a null context
     * skips the resource and uses title, e.g. titleStringResource=null, title="Sport" gives
     * "Sport".
     */
    public fun getDisplayTitle(context: Context?): String? {
        // Attempt to resolve the title using the provided string resource ID
        val resolvedTitle = titleStringResource?.let { resId ->
            try {
                context?.getString(resId)
            } catch (e: Exception) {
                // A failed resource lookup is logged and yields null, so the title fallback still
                // applies.
                JPLog.logException(
                    Firebase.crashlytics,
                    "SectionsItem",
                    e,
                    "Failed to get string resource with id: $resId, title: $title, url: $url"
                )
                null
            }
        }?.nonBlankOrNull()
        // Fall back to the title property if resolvedTitle is null.
        return resolvedTitle ?: title?.nonBlankOrNull()
    }

    /**
     * Only a null url falls back; the default "" is returned unchanged.
     */
    public fun getUrlWithFallback(): String = url ?: ArticleListViewModel.defaultUrl()

    /**
     * A null title prints as "n/a".
     */
    override fun toString(): String = title?.uppercase() ?: "n/a"

    public override fun describeContents(): Int {
        return 0
    }

    public override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        val children = children
        // Flag 0 marks a null list; otherwise 1, the size, then each child written recursively.
        if (children == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(children.size)
            for (item in children) {
                item.writeToParcel(dest, flags)
            }
        }
        dest.writeString(type)
        dest.writeString(title)
        dest.writeString(url)
        val titleStringResource = titleStringResource
        // The flag separates a null id from a real one, since a bare int cannot hold null.
        if (titleStringResource == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(titleStringResource)
        }
    }

    public class Creator : Parcelable.Creator<SectionsItem> {
        override fun createFromParcel(parcel: Parcel): SectionsItem {
            // A single childless child reads as 1, 1, then that child's own 0, strings and flag,
            // before this item's strings.
            val children: ArrayList<SectionsItem>? = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                val list = ArrayList<SectionsItem>(size)
                repeat(size) {
                    list.add(CREATOR.createFromParcel(parcel))
                }
                list
            }
            val type = parcel.readString()
            val title = parcel.readString()
            val url = parcel.readString()
            val titleStringResource = if (parcel.readInt() != 0) parcel.readInt() else null
            return SectionsItem(children, type, title, url, titleStringResource)
        }

        override fun newArray(size: Int): Array<SectionsItem?> = arrayOfNulls(size)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<SectionsItem> = SectionsItem.Creator()
    }
}
