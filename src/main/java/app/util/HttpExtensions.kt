package app.util

import okhttp3.HttpUrl
import okhttp3.Request

/** Adds the header only when [value] is not null. */
fun Request.Builder.addHeaderIfNotNull(name: String, value: String?): Request.Builder =
    if (value != null) addHeader(name, value) else this

/** Adds the query parameter only when [value] is not null. */
fun HttpUrl.Builder.appendQuery(name: String, value: String?): HttpUrl.Builder =
    if (value != null) addQueryParameter(name, value) else this

/** Both maps in one; an entry of [second] replaces one of [first] under the same key. Null when both are null. */
fun <K, V> mergeMaps(first: Map<K, V>?, second: Map<K, V>?): Map<K, V>? =
    if (first == null && second == null) null else first.orEmpty() + second.orEmpty()
