/*
 * Points bff.url at a server, builds FrontpageSyncManager through AppModule and runs syncs against
 * it. The first test records article ids and titles online, stops the server and checks that a
 * fresh repository gives the same results OFFLINE. The second test uses a raw socket server that
 * never answers, so the first sync stays running while more syncs are tried. tearDown stops
 * StandInServer and clears the property whatever the test did.
 */
package app.sync

import app.onBackground
import app.repositoryFromAppModule
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.AuthConstants
import app.di.AppModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The back-end flavour as AppModule builds it (FrontpageSyncManager over BffService): a sync
 * from the stand-in server, then the same articles OFFLINE from Room with the server stopped; a
 * sync of equal or lower priority during a running one is IGNORED.
 */
@RunWith(RobolectricTestRunner::class)
class FrontpageSyncManagerTest {
    @After
    fun tearDown() {
        StandInServer.stop()
        System.clearProperty("bff.url")
    }

    @Test
    fun syncedArticlesAreServedOfflineFromRoomOnceTheServerIsGone() {
        // StandInServer.start returns its base URL, which becomes the back-end address for this
        // test.
        System.setProperty("bff.url", StandInServer.start())
        val online = build()
        assertEquals(SyncResult.OK, onBackground { online.syncData(FetchMode.ONLINE, null) })
        val ids = articleIds(online)
        assertTrue(ids.isNotEmpty())
        // Titles are read from the online repository right after its sync, so they are what that
        // sync left behind.
        val titles = ids.associateWith { id -> onBackground { online.getArticle(id, FetchMode.OFFLINE) }!!.titles }

        StandInServer.stop()
        // A new repository has nothing in memory: the menu, front pages and articles come from Room.
        val offline = build()
        // The OFFLINE sync's result is not asserted; the comparison of ids and titles that follows
        // is the check.
        onBackground { offline.syncData(FetchMode.OFFLINE, null) }
        assertEquals(ids, articleIds(offline))
        ids.forEach { id ->
            val article = onBackground { offline.getArticle(id, FetchMode.OFFLINE) }
            assertNotNull("article $id offline", article)
            assertEquals(titles[id], article!!.titles)
        }

        // ONLINE never falls back: with no server the fetch reports NO_NET or GENERAL_ERROR.
        val status = onBackground { offline.bffService.fetchArticles(ids, FetchMode.ONLINE) }.status
        assertTrue("$status", status == SyncResult.NO_NET || status == SyncResult.GENERAL_ERROR)
    }


    @Test
    fun anEqualOrLowerPrioritySyncDuringARunningOneIsIgnored() {
        // A back end that holds every request, so the first sync stays running. The app's own
        // access refresh reaches it too; the sync is running once its template request arrives.
        val held = ServerSocket(0)
        // Counted down once a template request line arrives, so the test knows the sync has
        // reached that request.
        val syncRequested = CountDownLatch(1)
        // Every accepted connection is kept so all of them can be closed at the end; that makes
        // the held requests fail and lets the first sync finish.
        val sockets = mutableListOf<Socket>()
        Thread {
            runCatching {
                // accept throws once held is closed, and runCatching then ends the loop quietly.
                while (true) held.accept().also { socket ->
                    synchronized(sockets) { sockets += socket }
                    Thread {
                        // Only the request line is read and no response is ever written, so the
                        // client waits until the socket closes.
                        val line = runCatching { socket.getInputStream().bufferedReader().readLine() }.getOrNull()
                        // Other requests, such as the access refresh, also arrive here but do not
                        // release the latch.
                        if (line?.startsWith("GET /articleTemplate") == true) syncRequested.countDown()
                    }.apply { isDaemon = true }.start()
                }
            }
        }.apply { isDaemon = true }.start()
        System.setProperty("bff.url", "http://127.0.0.1:${held.localPort}")
        val repository = build()

        // Started on Dispatchers.IO without waiting, so this sync keeps holding the method while
        // the test continues.
        val running = CoroutineScope(Dispatchers.IO).async { repository.syncData(FetchMode.INITIAL, null) }
        // Gives up after 10 seconds, so a sync that never sends the template request fails the
        // test instead of hanging it.
        assertTrue(syncRequested.await(10, TimeUnit.SECONDS))
        assertEquals(FetchMode.INITIAL, repository.getSyncMethodFlow().value)

        // A second INITIAL and an ONLINE_WITH_FALLBACK are both refused while the first INITIAL
        // holds the method.
        assertEquals(SyncResult.IGNORED, onBackground { repository.syncData(FetchMode.INITIAL, null) })
        assertEquals(SyncResult.IGNORED, onBackground { repository.syncData(FetchMode.ONLINE_WITH_FALLBACK, null) })

        // Closing the listener and then every open socket ends the held requests, so the first
        // sync can return.
        held.close()
        synchronized(sockets) { sockets.forEach { it.close() } }
        onBackground { running.await() }
        // Once the sync has finished, no method is held.
        assertEquals(null, repository.getSyncMethodFlow().value)
    }

    /** The article ids on the front pages the repository holds. */
    private fun articleIds(repository: FrontpageSyncManager): Set<String> {
        // The first and third parts of the result are ignored; only the page's zones are used.
        val (_, page, _) = onBackground { repository.getFrontpage("frontpage") }
        // Null zones or article lists count as empty, and articles without an id are skipped.
        return page!!.zones.orEmpty().flatMap { it.frapiArticles.orEmpty() }.mapNotNull { it.id?.toString() }.toSet()
    }

    /** The repository as AppModule builds it with use_bff_for_frontpages on. */
    private fun build(): FrontpageSyncManager {
        // Guards against a test that left the flag false, which would otherwise show up only as a
        // less clear cast failure below.
        assertTrue(AuthConstants.use_bff_for_frontpages)
        return repositoryFromAppModule() as FrontpageSyncManager
    }
}
