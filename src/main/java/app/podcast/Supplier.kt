package app.podcast

import app.parcel.PodcastFactory
import kotlinx.coroutines.Deferred

/**
 * Starts a new download of a podcast episode; used to retry after a failed one.
 */
typealias Supplier = () -> Deferred<PodcastFactory?>
