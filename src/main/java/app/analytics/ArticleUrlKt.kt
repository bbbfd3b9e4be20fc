/*
 * Helpers that pull numeric article, service and section ids out of URL strings by regex, plus
 * small parsers for URIs, hex colours and case-insensitive array lookup. The chained extractors
 * try patterns in a fixed order and return the first hit. Every pattern goes through
 * matchFirstGroup, so a result is always group 1 of a match. Article extraction reads a string
 * resource from the context, checks it against the URL's host, and picks its regex from that
 * value.
 */
package app.analytics

import android.content.Context
import android.graphics.Color
import android.net.Uri
import dk.jp.android.app.JpApplication
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import dk.jp.android.R

fun String.nonBlankOrNull(): String? = if (isBlank()) null else this

/**
 * Any exception from Uri.parse is turned into null.
 */
fun String.parseUriSafely(): Uri? =
    try {
        Uri.parse(this)
    } catch (e: Exception) {
        null
    }

fun String.parseNonBlankUri(): Uri? = nonBlankOrNull()?.parseUriSafely()

/**
 * Substring test on the host, so "news.example.com" matches "example". A URI without a host gives
 * false.
 */
fun String.isHostMatch(host: String): Boolean =
    try {
        Uri.parse(this).host?.contains(host) ?: false
    } catch (e: Exception) {
        false
    }

// Rebuilds the URL with the https scheme, keeping only its host and path.
internal fun String.normalizeToHttps(): String? {
    // Blank input returns null before any parsing.
    val raw = nonBlankOrNull() ?: return null
    val parsed = raw.toHttpUrlOrNull() ?: return null
    return HttpUrl.Builder()
        .scheme("https")
        .host(parsed.host)
        .encodedPath(parsed.encodedPath)
        .build()
        .toString()
}

internal fun String.extractSectionIdOrFallback(): String? =
    extractTemplateSectionId() ?: extractUnderscoreSectionId()

internal fun String.extractServiceId(): String? = extractContentServiceId() ?: extractUnderscoreServiceId()

/**
 * A match from extractArticleId wins; extractAnyId is tried only when that returns null.
 */
internal fun String.extractArticleOrAnyId(enableWatchVideo: Boolean): String? =
    extractArticleId(enableWatchVideo) ?: extractAnyId()

internal fun String.extractArticleId(
    enableWatchVideo: Boolean,
    context: Context = JpApplication.appContext,
): String? {
    // With the flag set, a redirect-style id takes precedence over every pattern below.
    if (enableWatchVideo) {
        extractRedirectArticleId()?.let { return it }
    }

    // The resource value serves twice: it must appear in the URL host, and it selects the id
    // pattern.
    val host = context.getString(R.string.firebase_cloud_messages_topic)
    if (!isHostMatch(host)) return null

    // For "finans" and "jyllands-posten" the id follows the marker ("ECE12345"); for any other
    // value it precedes ".ece" ("12345.ece").
    val eceRegex =
        when (host) {
            "finans",
            "jyllands-posten",
                -> """ECE(\d{5,15})""".toRegex(RegexOption.IGNORE_CASE)
            else -> """(\d{5,15}).ece""".toRegex(RegexOption.IGNORE_CASE)
        }

    val ece = this.matchFirstGroup(eceRegex)
    val fallback = this.matchFirstGroup("""article\W(\d{5,15})""".toRegex(RegexOption.IGNORE_CASE))
    val binary = this.isEceBinaryUrl()

    // A match on the chosen pattern beats the "article" form, where one non-word character
    // separates the word from the digits. Any URL with a ".ece/BINARY" segment yields null even
    // when an id matched.
    return (ece ?: fallback)?.takeUnless { binary }
}

private fun String.isEceBinaryUrl(): Boolean = """(\d{5,15}).ece/BINARY""".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(this)

/**
 * Tried in order: the content path (or a bare number), the underscore form, then the deep link.
 */
internal fun String.extractAnyId(): String? = extractContentArticleId() ?: extractUnderscoreArticleId() ?: extractDeepLinkArticleId()

internal fun String.extractUnderscoreArticleId(): String? = matchFirstGroup("""article_(\d{5,15})""".toRegex(RegexOption.IGNORE_CASE))

// A string that already is a numeric id is returned as it is.
internal fun String.extractContentArticleId(): String? =
    if (toLongOrNull() != null) this else matchFirstGroup("""/content/article/(\d{5,15})""".toRegex(RegexOption.IGNORE_CASE))

/**
 * A fully numeric string is returned unchanged, just as extractContentArticleId does.
 */
internal fun String.extractDeepLinkArticleId(): String? =
    if (toLongOrNull() != null) this else matchFirstGroup("""exampleapp://articles/(\d{5,15})""".toRegex(RegexOption.IGNORE_CASE))

/**
 * Service and section ids need at least 3 digits, while article ids need 5.
 */
internal fun String.extractUnderscoreServiceId(): String? = matchFirstGroup("""service_(\d{3,15})""".toRegex(RegexOption.IGNORE_CASE))

internal fun String.extractUnderscoreSectionId(): String? = matchFirstGroup("""section_(\d{3,15})""".toRegex(RegexOption.IGNORE_CASE))

internal fun String.extractContentServiceId(): String? =
    if (toLongOrNull() != null) this else matchFirstGroup("""/content/service/(\d{5,15})""".toRegex(RegexOption.IGNORE_CASE))

internal fun String.extractTemplateSectionId(): String? = matchFirstGroup("""/template/section/(\d{3,15})""".toRegex(RegexOption.IGNORE_CASE))

/**
 * The host check works as in extractArticleId; each resource value has its own redirect pattern.
 */
internal fun String.extractRedirectArticleId(
    context: Context = JpApplication.appContext,
): String? {
    val host = context.getString(R.string.firebase_cloud_messages_topic)
    if (!isHostMatch(host)) return null

    val articleRegex =
        when (host) {
            "jyllands-posten" -> """news-site.example/d\?id=(\d{5,15})""".toRegex(RegexOption.IGNORE_CASE)
            "finans" -> """business-site.example/s/(\d{5,15})""".toRegex(RegexOption.IGNORE_CASE)
            else -> """/eceRedirect\?articleId=(\d{5,15})""".toRegex(RegexOption.IGNORE_CASE)
        }

    return this.matchFirstGroup(articleRegex)
}

/**
 * With the patterns here, group 1 is at most 15 ASCII digits, which always fits in a Long, so null
 * means no match.
 */
internal fun String.matchFirstGroup(regex: Regex): String? =
    regex.find(this)?.groups?.get(1)?.value?.takeIf { it.toLongOrNull() != null }

/**
 * Case-insensitive membership; a null value never matches.
 */
internal fun Array<String>.contains(value: String?): Boolean = any { it.equals(value, ignoreCase = true) }

/**
 * The "#" is added here, so input must not carry one: "FF0000" parses, a bad value gives null.
 */
internal fun String.parseHexColor(): Int? =
    try {
        Color.parseColor("#$this")
    } catch (e: Exception) {
        null
    }
