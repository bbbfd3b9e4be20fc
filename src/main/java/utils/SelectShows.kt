package utils

import dk.jp.android.entities.capi.menu.SectionsItem

/**
 * The podcast shows of a drawer entry that can be opened: those whose url names a show (a bare
 * show id or a player url holding one).
 */
fun selectShows(shows: List<SectionsItem>): List<SectionsItem> = shows.filter { !it.url.isNullOrBlank() }
