/*
 * Runs frontpageMapCoroutine on Dispatchers.IO and resumes the caller with its result through a
 * cancellable continuation; coroutineScope keeps the caller suspended until that child finishes,
 * and syncErrorLogger logs the cause if the wait is cancelled.
 */
package app.articles2

import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.frapi.frontpage.Frontpage
import app.sync.FetchMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun BffService.frontpageMapSuspend(
    menu: Menu,
    fetchMode: FetchMode,
): FetchResult<Map<String, Frontpage>> = coroutineScope {
    suspendCancellableCoroutine { cont ->
        launch(Dispatchers.IO) {
            cont.resume(frontpageMapCoroutine(menu, fetchMode))
        }
        cont.invokeOnCancellation(syncErrorLogger(this@frontpageMapSuspend))
    }
}
