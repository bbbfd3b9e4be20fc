/*
 * Test helpers. One builds the article repository by calling AppModule's provider methods in
 * dependency order. The other runs suspending work on an IO thread while it pumps Robolectric's
 * main looper, so work posted to the main thread can finish.
 */
package app

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.di.AppModule
import app.sync.ArticleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The article repository as AppModule builds it, for the flavour AuthConstants.use_bff_for_frontpages picks. */
fun repositoryFromAppModule(module: AppModule = AppModule()): ArticleRepository {
    // Resets the network flag and the cached database first, so the repository built here does not
    // reuse state from the previous test.
    RunningApp.freshProcess()
    val context = ApplicationProvider.getApplicationContext<Context>()
    val serialization = module.provideSerializationInterface()
    val firebaseProvider = module.provideFirebaseProvider(context, serialization, module.provideRemoteConfigSettings())
    val config = module.provideConfigRefresher(
        firebaseProvider,
        module.provideAppUpdateRepository(firebaseProvider),
        module.provideStatusMessageRepository(firebaseProvider),
        module.provideSubscriptionMatrixRepository(firebaseProvider),
    )
    val firebaseIdTokenProvider = module.provideFirebaseIdTokenProvider(firebaseProvider)
    val device = module.provideDeviceInformation(context, module.provideConsentManagement(context))
    val auth = module.provideAuthManager(context, serialization, module.provideOpenIdConnectConfig(context), device)
    val bffService = module.provideBffService(
        module.provideBffHostProvider(), serialization, firebaseIdTokenProvider, device, module.provideRoomDatabase(context), auth,
    )
    return module.provideDataRepository(firebaseIdTokenProvider, firebaseProvider, config, bffService)
}

/** Runs [block] off the main thread while the main looper runs what it posts (the menu, the sync's end). */
fun <T> onBackground(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    // Without idling the looper, a block that waits on main-thread work would never complete and
    // this loop would spin forever.
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // The result is already complete here, so runBlocking only unwraps it or rethrows the block's
    // exception.
    return runBlocking { result.await() }
}
