/*
 * Lists the layouts a front-page zone can request; the last entry is lowercase, unlike the others.
 */
package dk.jp.android.entities.frapi.frontpage

import kotlinx.serialization.Serializable

/**
 * How a front-page zone lays out its articles; written and read under these exact names.
 */
@Suppress("EnumEntryName")
@Serializable(with = ZoneDisplayLayoutSerializer::class)
enum class ZoneDisplayLayout {
    DAILY_LIVE_CONTENT,
    MOST_READ,
    LATEST_NEWS,
    default
}
