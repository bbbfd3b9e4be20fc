/*
 * Carries one podcast episode, including an optional date and cover bitmap, as a Parcelable so it
 * can travel in an Intent extra to the playback service. The companion object is the Parcel
 * creator and also formats a millisecond duration for display. writeToParcel and the Parcel
 * constructor must keep exactly the same field order and types, or every field after a mismatch is
 * read wrongly.
 */
package dk.jp.android.features.mediaPlayer.podcast.entities

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import java.util.Date
import kotlin.math.floor
import kotlin.math.roundToInt
import dk.jp.android.R.string as StringResources

data class PodcastEpisode(
    val episodeId: Int,
    val title: String,
    val description: String?,
    val date: Date?,
    val showId: Int,
    val playbackUrl: String,
    val imageUrl: String,
    val image: Bitmap?,
    val duration: Long
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<PodcastEpisode> {
        override fun createFromParcel(
            reader: Parcel
        ): PodcastEpisode {
            return PodcastEpisode(reader)
        }

        override fun newArray(size: Int): Array<PodcastEpisode?> {
            return arrayOfNulls(size)
        }

        /**
         * A negative duration gives the unknown text. Otherwise the milliseconds are floored to
         * whole seconds and split into minutes and seconds; 125 999 ms becomes 125 s, which is 2
         * minutes and 5 seconds. If formatting throws, the error is logged and the unknown text is
         * returned.
         */
        fun formatDuration(context: Context, duration: Long): String {
            if (duration < 0) {
                return context.getString(StringResources.podcast_duration_unknown)
            }

            val flooredSeconds = floor(duration / 1000.0)
            val durationSeconds = flooredSeconds.roundToInt()
            val minutes = durationSeconds / 60
            val seconds = durationSeconds - (minutes * 60)

            return try {
                val formatRawString = context.getString(StringResources.podcast_duration_format)
                String.format(formatRawString, minutes, seconds)
            } catch (e: Exception) {
                JPLog.logException(Firebase.crashlytics, "PodcastEpisode", e.fillInStackTrace())

                context.getString(StringResources.podcast_duration_unknown)
            }
        }

        /**
         * A date written as null by writeSerializable reads back as null. Before API 33 a value
         * that is not a Date also yields null.
         */
        private fun Parcel.readDate(): Date? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                readSerializable(ClassLoader.getSystemClassLoader(), Date::class.java)
            } else {
                @Suppress("DEPRECATION")
                readSerializable() as? Date
            }
        }

        private fun Parcel.readBitmap() : Bitmap? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                readParcelable(Bitmap::class.java.classLoader, Bitmap::class.java)
            } else {
                @Suppress("DEPRECATION")
                readParcelable(Bitmap::class.java.classLoader) as? Bitmap
            }
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them. A null title, playback URL or image URL
     * becomes an empty string, while description, date and image may stay null.
     */
    constructor(reader: Parcel): this (
        reader.readInt(),
        reader.readString().orEmpty(),
        reader.readString(),
        reader.readDate(),
        reader.readInt(),
        reader.readString().orEmpty(),
        reader.readString().orEmpty(),
        reader.readBitmap(),
        reader.readLong()
    )

    override fun writeToParcel(writer: Parcel, flags: Int) {
        writer.writeInt(episodeId)
        writer.writeString(title)
        writer.writeString(description)
        writer.writeSerializable(date)
        writer.writeInt(showId)
        writer.writeString(playbackUrl)
        writer.writeString(imageUrl)

        // A recycled bitmap cannot be written, so it goes into the parcel as null and comes back
        // as a null image.
        if (image != null && image.isRecycled == false) {
            writer.writeParcelable(image, flags)
        } else {
            writer.writeParcelable(null, flags)
        }

        writer.writeLong(duration)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int = 0
}
