/*
 * Models a content API article that is mapped from Firestore and kotlinx serialization and is also
 * Java-serializable, and it implements Parcelable by hand. The date helpers all parse
 * publishData.publishedTime with capiTimeToDateTime. They turn it into a relative span, a relative
 * date or a clock time, and return null when the time is missing or cannot be parsed.
 * writeToParcel and CREATOR form one stream protocol and must keep the same field order. Nullable
 * lists and primitives in that stream are preceded by an int presence flag. The remaining members
 * derive display values from the fields: the section name, the light-access check, update
 * detection and the locked marker.
 */
package dk.jp.android.entities.capi.article

import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateUtils
import app.analytics.formatRelativeDate
import app.analytics.toVisibility
import app.analytics.normalizeToHttps
import app.articles2.ArticleIdentifiable
import app.AuthConstants
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import dk.jp.android.app.JpApplication
import dk.jp.android.entities.WhenSavedFromBFFInterface
import dk.jp.android.features.articleList.ArticleListContent
import dk.jp.common.JPLog
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Firestore ignores unknown document fields during mapping. id and idString are excluded from
 * Firestore through their getters, and idString is also skipped by kotlinx serialization, so it
 * falls back to "" when decoded that way.
 */
@IgnoreExtraProperties
@Serializable
data class Article(
    @get:Exclude override var id: Int = 0,
    @Transient @get:Exclude override var idString: String = "",
    var updateInfo: String? = null,
    var metadata: ArticleMetadata? = null,
    var quoteBoxes: List<QuoteBoxesItem>? = null,
    var video: Video? = null,
    var maerke: String? = null,
    var alternativeByline: String? = null,
    var publishData: PublishData? = null,
    var bodyText: String? = "",
    var factsBoxes: List<FactBoxItem>? = null,
    var toolBoxes: List<ToolBox>? = null,
    var homeSectionId: Int? = 0,
    var teasers: Teasers? = null,
    var locked: Boolean? = false,
    var breakingNews: Boolean? = false,
    var homeSectionName: String? = "",
    var desktopUrl: String? = "",
    var titles: Titles? = null,
    var homeSectionPathIds: String? = "",
    var topImages: List<TopImagesItem>? = null,
    var partner: Partner? = null,
    var inlineImages: List<InlineImageItem>? = null,
    var reviewBoxes: List<ReviewBoxItem>? = null,
    var relatedArticles: List<ArticleLight>? = null,
    var publishedDate: String? = "",
    var lastModified: String? = ""
) : ArticleListContent(),
    WhenSavedFromBFFInterface,
    java.io.Serializable,
    ArticleIdentifiable,
    Parcelable {
    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode,
     * copy and toString. writeToParcel does not write it, so a parceled copy comes back with null.
     */
    override var whenSavedFromBFF: Long? = null

    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads. Any parse failure is logged to Crashlytics together with the article id, and the
     * method returns null.
     */
    private fun capiTimeToDateTime(capiTime: String?): Date? {
        return try {
            val dateTimeFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                Locale.getDefault()
            )
            // A null input becomes "", which cannot be parsed, so null input also goes through the
            // logged-exception path and returns null.
            dateTimeFormat.parse(capiTime ?: "")
        } catch (e: Exception) {
            JPLog.logException(
                Firebase.crashlytics,
                "Article",
                e.fillInStackTrace(),
                "Error parsing capiTimeToDateTime $capiTime for article with id: $id"
            )
            null
        }
    }

    /**
     * Only publishData.publishedTime is used here. The publishedDate and lastModified fields of
     * this class play no part in the displayed time.
     */
    private fun getDateTime(): Date? {
        return when {
            publishData?.publishedTime != null -> {
                capiTimeToDateTime(publishData?.publishedTime)
            }
            else -> null
        }
    }

    /* Parcelable */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order. A nullable list is written as flag 0 when null, or
     * as flag 1, then its size, then each item. For example, two fact boxes produce 1, 2, item,
     * item. Any change here must be mirrored in CREATOR, or every later read will shift.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(idString)
        parcel.writeString(updateInfo)
        // No presence flag is needed because writeSerializable records null itself and
        // readSerializable returns it.
        parcel.writeSerializable(metadata)
        if (quoteBoxes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(quoteBoxes!!.size)
            for (quoteBoxesItem in quoteBoxes!!) {
                parcel.writeSerializable(quoteBoxesItem)
            }
        }
        parcel.writeSerializable(video)
        parcel.writeString(maerke)
        parcel.writeString(alternativeByline)
        parcel.writeSerializable(publishData)
        parcel.writeString(bodyText)
        if (factsBoxes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(factsBoxes!!.size)
            for (factsBoxesItem in factsBoxes!!) {
                parcel.writeSerializable(factsBoxesItem)
            }
        }
        if (toolBoxes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(toolBoxes!!.size)
            for (toolBox in toolBoxes!!) {
                // ToolBox items are written inline with their own parcel format and have no length
                // prefix. ToolBox.CREATOR must therefore consume exactly what this call writes.
                toolBox.writeToParcel(parcel, flags)
            }
        }
        // A nullable Int cannot be written directly. A flag of 0 stands for null, and otherwise
        // the flag 1 is followed by the value.
        if (homeSectionId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(homeSectionId!!)
        }
        parcel.writeSerializable(teasers)
        if (locked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // A Boolean is stored as an int after its presence flag. null writes 0, false writes
            // 1, 0 and true writes 1, 1.
            parcel.writeInt(if (locked!!) 1 else 0)
        }
        if (breakingNews == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (breakingNews!!) 1 else 0)
        }
        parcel.writeString(homeSectionName)
        parcel.writeString(desktopUrl)
        parcel.writeSerializable(titles)
        parcel.writeString(homeSectionPathIds)
        if (topImages == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(topImages!!.size)
            for (topImagesItem in topImages!!) {
                parcel.writeSerializable(topImagesItem)
            }
        }
        parcel.writeSerializable(partner)
        if (inlineImages == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(inlineImages!!.size)
            for (inlineImageItem in inlineImages!!) {
                parcel.writeSerializable(inlineImageItem)
            }
        }
        if (reviewBoxes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(reviewBoxes!!.size)
            for (reviewBoxesItem in reviewBoxes!!) {
                parcel.writeSerializable(reviewBoxesItem)
            }
        }
        if (relatedArticles == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(relatedArticles!!.size)
            for (relatedArticle in relatedArticles!!) {
                parcel.writeSerializable(relatedArticle)
            }
        }
        parcel.writeString(publishedDate)
        parcel.writeString(lastModified)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Article> {
            override fun createFromParcel(parcel: Parcel): Article {
                // Kotlin evaluates named arguments in the order they appear at the call site, so
                // this argument list is the read order. Reordering the arguments breaks the match
                // with writeToParcel, even though the constructor call would still compile.
                return Article(
                    id = parcel.readInt(),
                    idString = parcel.readString()!!,
                    updateInfo = parcel.readString(),
                    metadata = parcel.readSerializable() as ArticleMetadata?,
                    quoteBoxes = when {
                        // The presence flag is read inside the when condition. When the flag is
                        // nonzero, the next int is the item count.
                        parcel.readInt() == 0 -> null
                        else -> {
                            val size = parcel.readInt()
                            val items = ArrayList<QuoteBoxesItem>(size)
                            for (i in 0 until size) {
                                items.add(parcel.readSerializable() as QuoteBoxesItem)
                            }
                            items
                        }
                    },
                    video = parcel.readSerializable() as Video?,
                    maerke = parcel.readString(),
                    alternativeByline = parcel.readString(),
                    publishData = parcel.readSerializable() as PublishData?,
                    bodyText = parcel.readString(),
                    factsBoxes = when {
                        parcel.readInt() == 0 -> null
                        else -> {
                            val size = parcel.readInt()
                            val items = ArrayList<FactBoxItem>(size)
                            for (i in 0 until size) {
                                items.add(parcel.readSerializable() as FactBoxItem)
                            }
                            items
                        }
                    },
                    toolBoxes = when {
                        parcel.readInt() == 0 -> null
                        else -> {
                            val size = parcel.readInt()
                            val items = ArrayList<ToolBox>(size)
                            for (i in 0 until size) {
                                // This delegates to ToolBox's own creator, matching the inline
                                // writeToParcel calls on the write side.
                                items.add(ToolBox.CREATOR.createFromParcel(parcel))
                            }
                            items
                        }
                    },
                    homeSectionId = when {
                        // For example, the stream 1, 42 yields 42 and the stream 0 yields null.
                        // Only the value int is read after a nonzero flag.
                        parcel.readInt() == 0 -> null
                        else -> parcel.readInt()
                    },
                    teasers = parcel.readSerializable() as Teasers?,
                    locked = when {
                        // The stream 1, 0 yields false and the stream 0 yields null. Any nonzero
                        // second int reads as true.
                        parcel.readInt() == 0 -> null
                        else -> parcel.readInt() != 0
                    },
                    breakingNews = when {
                        parcel.readInt() == 0 -> null
                        else -> parcel.readInt() != 0
                    },
                    homeSectionName = parcel.readString(),
                    desktopUrl = parcel.readString(),
                    titles = parcel.readSerializable() as Titles?,
                    homeSectionPathIds = parcel.readString(),
                    topImages = when {
                        parcel.readInt() == 0 -> null
                        else -> {
                            val size = parcel.readInt()
                            val items = ArrayList<TopImagesItem>(size)
                            for (i in 0 until size) {
                                items.add(parcel.readSerializable() as TopImagesItem)
                            }
                            items
                        }
                    },
                    partner = parcel.readSerializable() as Partner?,
                    inlineImages = when {
                        parcel.readInt() == 0 -> null
                        else -> {
                            val size = parcel.readInt()
                            val items = ArrayList<InlineImageItem>(size)
                            for (i in 0 until size) {
                                items.add(parcel.readSerializable() as InlineImageItem)
                            }
                            items
                        }
                    },
                    reviewBoxes = when {
                        parcel.readInt() == 0 -> null
                        else -> {
                            val size = parcel.readInt()
                            val items = ArrayList<ReviewBoxItem>(size)
                            for (i in 0 until size) {
                                items.add(parcel.readSerializable() as ReviewBoxItem)
                            }
                            items
                        }
                    },
                    relatedArticles = when {
                        parcel.readInt() == 0 -> null
                        else -> {
                            val numberOfArticles = parcel.readInt()
                            val articles = ArrayList<ArticleLight>(numberOfArticles)
                            for (i in 0 until numberOfArticles) {
                                articles.add(parcel.readSerializable() as ArticleLight)
                            }
                            articles
                        }
                    },
                    publishedDate = parcel.readString(),
                    lastModified = parcel.readString()
                )
            }

            // The Parcelable framework requires this to allocate typed arrays, and every slot
            // starts as null.
            override fun newArray(size: Int): Array<Article?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Passes the publish instant, the current time, a minute resolution and no flags to DateUtils.
     * In an English locale, an article published 90 minutes ago gives "1 hour ago", and a publish
     * time in the future is phrased as "in …". The result is null when there is no parsable time
     * or when formatting throws.
     */
    fun getRelativeTime(): String? {
        val dateTime = getDateTime()
        return when {
            dateTime != null -> {
                try {
                    DateUtils.getRelativeTimeSpanString(
                        dateTime.time,
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS,
                        0
                    ).toString()
                } catch (e: Exception) {
                    // The log message calls getDateTime() again, so the publish time is re-parsed
                    // only to build the text.
                    JPLog.logException(
                        Firebase.crashlytics,
                        "Article",
                        e.fillInStackTrace(),
                        "Error parsing relativeTime using ${getDateTime()} for article with id: $id"
                    )

                    null
                }
            }
            else -> null
        }
    }

    /**
     * Returns null when getDateTime() does, and otherwise delegates all formatting to
     * formatRelativeDate.
     */
    fun getRelativeDate(): String? {
        val dateTime = getDateTime()
        return when {
            dateTime != null -> {
                dateTime.formatRelativeDate()
            }
            else -> null
        }
    }

    /**
     * Produces a 24-hour clock time in the device's default time zone and locale. For example,
     * 14:05 local time gives "14:05".
     */
    fun getTime(): String? {
        val dateTime = getDateTime()
        return when {
            dateTime != null -> {
                try {
                    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                    timeFormat.format(dateTime)
                } catch (e: Exception) {
                    JPLog.logException(
                        Firebase.crashlytics,
                        "Article",
                        e.fillInStackTrace(),
                        "Error parsing time using ${getDateTime()} for article with id: $id"
                    )

                    null
                }
            }
            else -> null
        }
    }

    /**
     * The cases are checked in order: a cross-published Finans article first, then the metadata
     * display name, then homeSectionName. When homeSectionName is null the result is "".
     */
    fun getDisplaySectionName(): String {
        return when {
            isCrossPublishedFinans() -> "Finans"
            // The elvis return is reached only if the second read of sectionDisplayName gives
            // null, and it then returns "" from the whole function.
            metadata?.sectionDisplayName != null -> metadata?.sectionDisplayName ?: return ""
            else -> homeSectionName ?: ""
        }
    }

    /**
     * False for both a null list and an empty list.
     */
    val hasRelatedArticles: Boolean
        get() = relatedArticles != null && relatedArticles!!.size > 0

    /**
     * Reads a string resource on every access, and returns false unless that resource equals
     * "news-brand". The section path is then split on '_' and checked for an exact "4206" segment.
     * "12_4206_99" gives true, while "142060" gives false.
     */
    val articleIsNeedingLightAccess: Boolean
        get() {
            val isLightAccessBrand =
                JpApplication.instance
                    .getString(dk.jp.android.R.string.firebase_cloud_messages_topic) == "news-brand"
            if (!isLightAccessBrand) return false
            // A null path gives a null list, so the comparison with true below also maps that case
            // to false.
            val pathIds = homeSectionPathIds?.split('_')
            return pathIds?.contains("4206") == true
        }

    /**
     * Returns true whenever either timestamp is null or cannot be parsed. Such parse failures are
     * also logged by capiTimeToDateTime. Otherwise it returns true only if the new time is
     * strictly later, so identical timestamps return false.
     */
    fun hasArticleBeenUpdated(newLastModified: String?): Boolean {
        val parsedLastModified = if (lastModified == null) null else capiTimeToDateTime(lastModified)

        if (lastModified == null || parsedLastModified == null) return true

        val parsedNewLastModified = if (newLastModified == null) null else capiTimeToDateTime(
            newLastModified
        )

        return when {
            newLastModified == null || parsedNewLastModified == null -> true
            else -> parsedNewLastModified.after(parsedLastModified)
        }
    }

    /**
     * True only when the partner's front-page image URL, after normalizeToHttps, equals this exact
     * literal. A missing partner or a missing URL gives false.
     */
    fun isCrossPublishedFinans(): Boolean {
        val normalizedFrontPageImageUrl = partner?.frontpageImageUrl?.normalizeToHttps()
        return normalizedFrontPageImageUrl == "https://news-brand.example/img/logo/finansLogo_contentAPI.png"
    }

    /**
     * Visibility of the locked marker on article lists: shown only for locked articles
     * when the locked state is enabled for article lists in the configuration.
     */
    fun lockedArticleVisibilityOnLists(): Int {
        // A null locked value counts as unlocked, so both the article flag and the configuration
        // flag must be true to produce the shown visibility.
        return (locked == true && AuthConstants.show_article_locked_state_in_article_lists).toVisibility()
    }
}
