/*
 * Builds the app's Hilt singleton graph and picks each implementation at provider time from flags
 * in AuthConstants. FirebaseProvider sits at the root: the status, subscription-matrix and
 * app-update repositories read from it, ConfigRefresher combines them, and the article repository
 * and its list getter are built on top. A second chain runs from consent management to
 * DeviceInformationProvider to AuthManager, and BffService and JpTracking draw on both chains.
 * Because every provider is @Singleton, each flag is read once, when its object is first
 * requested, and the instance built then is kept for the component's lifetime.
 */
package app.di

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.firestore.firestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.remoteConfigSettings
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.EmptyCoroutineContext
import app.analytics.AppDeviceInformation
import app.analytics.JpTracking
import app.articles2.BffService
import app.auth.AuthManager
import app.auth.DefaultAuthManager
import app.auth.DeviceInformationProvider
import app.auth.MedieAuthManager
import app.auth2.SwitchingAuthManager
import app.auth2.createConfig
import app.bff.BffHostProvider
import app.bff.BffHostProviderImpl
import app.config.AppUpdateRepository
import app.config.ConfigRefresher
import app.config.OneTimeMessageManager
import app.config.StatusMessageRepository
import app.config.SubscriptionMatrixRepository
import app.consent.UsercentricsConsentManagement
import consent.AbstractConsentManagement
import app.firebase.FirebaseProvider
import app.firebase.FirebaseProviderImpl
import app.auth3.FirebaseIdTokenProvider
import app.AuthConstants
import app.functional.ArticleListDataGetter
import app.functional.CapiArticleListDataGetter
import app.functional.FrontpageArticleListDataGetter
import app.readarticles.BookmarkStore
import app.readarticles.NoOpReadArticleTracker
import app.readarticles.ReadArticleTracker
import app.readinglist.ArticleReadingListRepository
import app.readinglist.bff.BffReadingListRepository
import app.readinglist.data.DataReadingListRepository
import app.serialization.SerializationImpl
import app.serialization.SerializationInterface
import app.sync.ArticleRepository
import app.sync.ContentRepository
import app.sync.FrontpageSyncManager
import auth.config.OpenIdConnectAuthConfiguration
import consent.mock.MockConsentManager

@Module
@InstallIn(SingletonComponent::class)
class AppModule {

    /**
     * Hilt resolves SerializationInterface and FirebaseRemoteConfigSettings from the providers
     * below before calling this, so the order of provider methods in the class does not matter.
     */
    @Provides
    @Singleton
    fun provideFirebaseProvider(
        @ApplicationContext applicationContext: Context,
        serializationInterface: SerializationInterface,
        firebaseRemoteConfigSettings: FirebaseRemoteConfigSettings
    ): FirebaseProvider {
        // A single `FirebaseProvider` instance is shared by the config refresher, the status,
        // subscription and update repositories, and `FirebaseIdTokenProvider`. It is built only from the Remote
        // Config settings.
        return FirebaseProviderImpl(firebaseRemoteConfigSettings)
    }

    /**
     * Shared serializer: the Firebase, one-time message, BFF and auth bindings all receive this
     * one instance.
     */
    @Provides
    @Singleton
    fun provideSerializationInterface(): SerializationInterface = SerializationImpl()

    /**
     * The named applicationContext argument is followed by positional ones, which Kotlin allows
     * only while it stays in its declared position, so reordering JpTracking's constructor
     * parameters breaks this call.
     */
    @Provides
    @Singleton
    fun provideJpTracking(
        @ApplicationContext applicationContext: Context,
        deviceInformationProvider: DeviceInformationProvider,
        authManager: AuthManager
    ): JpTracking = JpTracking(
        applicationContext = applicationContext,
        deviceInformationProvider,
        authManager,
    )

    @Provides
    @Singleton
    fun provideRoomDatabase(@ApplicationContext applicationContext: Context): JPRoomDatabase =
        JPRoomDatabase.getDatabase(applicationContext)

    @Provides
    @Singleton
    fun provideDataRepository(
        firebaseIdTokenProvider: FirebaseIdTokenProvider,
        firebaseProvider: FirebaseProvider,
        configRefresher: ConfigRefresher,
        bffService: BffService,
    ): ArticleRepository {
        // Both branches share the `ConfigRefresher` and `FirebaseIdTokenProvider` singletons, and
        // `use_bff_for_frontpages` must match the branch in `provideArticleListDataGetter` so each
        // list getter wraps the repository type it expects.
        return if (AuthConstants.use_bff_for_frontpages) {
            // The clearing is launched asynchronously, so FrontpageSyncManager is built and
            // returned while the cache may still be in the middle of being cleared. It runs only
            // when the ArticleRepository singleton is first created with the BFF flag on.
            startFirestoreMigration()
            FrontpageSyncManager(
                configRefresher,
                firebaseIdTokenProvider,
                bffService,
            )
        } else {
            // The non-BFF repository is the only branch that also receives FirebaseProvider.
            ContentRepository(
                configRefresher,
                firebaseIdTokenProvider,
                firebaseProvider,
                bffService,
            )
        }
    }

    @Provides
    @Singleton
    fun provideArticleListDataGetter(
        dataRepository: ArticleRepository
    ): ArticleListDataGetter {
        // For example, with use_bff_for_frontpages true, provideDataRepository yields
        // FrontpageSyncManager and this returns FrontpageArticleListDataGetter around it. With
        // false, ContentRepository goes into CapiArticleListDataGetter.
        return if (AuthConstants.use_bff_for_frontpages) {
            FrontpageArticleListDataGetter(dataRepository)
        } else {
            CapiArticleListDataGetter(dataRepository)
        }
    }

    @Provides
    @Singleton
    fun provideRemoteConfigSettings(): FirebaseRemoteConfigSettings {
        return remoteConfigSettings {
            // Remote Config serves cached values for up to 720 seconds, that is 12 minutes, before
            // another fetch reaches the backend, and every consumer of FirebaseProvider shares
            // this interval.
            minimumFetchIntervalInSeconds = 720
        }
    }

    @Provides
    @Singleton
    fun provideOneTimeMessageManager(
        serializationInterface: SerializationInterface,
        firebaseProvider: FirebaseProvider,
        configRefresher: ConfigRefresher
    ): OneTimeMessageManager {
        // Shares the ConfigRefresher singleton with the article repositories, and the same
        // FirebaseProvider instance that the refresher reads from.
        return OneTimeMessageManager(
            serializationInterface = serializationInterface,
            firebaseProvider = firebaseProvider,
            configRefresher = configRefresher
        )
    }

    @Provides
    @Singleton
    fun provideFirebaseIdTokenProvider(firebaseProvider: FirebaseProvider): FirebaseIdTokenProvider {
        // Depends on FirebaseProvider, so requesting a token provider for BffService or the
        // article repositories first forces the Firebase provider and its Remote Config settings
        // to be created.
        return FirebaseIdTokenProvider(firebaseProvider)
    }

    @Provides
    @Singleton
    fun provideBffHostProvider(): BffHostProvider {
        // Takes no inputs, so the host choice is made entirely inside BffHostProviderImpl.
        return BffHostProviderImpl()
    }

    @Provides
    @Singleton
    fun provideBffService(
        bffHostProvider: BffHostProvider,
        serializationInterface: SerializationInterface,
        firebaseIdTokenProvider: FirebaseIdTokenProvider,
        deviceInformationProvider: DeviceInformationProvider,
        roomDatabase: JPRoomDatabase,
        authManager: AuthManager,
    ): BffService {
        // `BffService` and `JpTracking` both depend on `AuthManager`, so the auth flags above
        // also decide which manager the network and tracking layers use.
        return BffService(
            bffHostProvider = bffHostProvider,
            serializationInterface,
            firebaseIdTokenProvider,
            deviceInformationProvider,
            roomDatabase,
            authManager,
        )
    }

    @Provides
    @Singleton
    fun provideConfigRefresher(
        firebaseProvider: FirebaseProvider,
        appUpdateRepository: AppUpdateRepository,
        statusMessageRepository: StatusMessageRepository,
        subscriptionMatrixRepository: SubscriptionMatrixRepository
    ): ConfigRefresher {
        // All four inputs share one FirebaseProvider, so the refresher and the three repositories
        // it is given read from the same provider instance.
        return ConfigRefresher(
            firebaseProvider = firebaseProvider,
            appUpdateRepository = appUpdateRepository,
            statusMessageRepository = statusMessageRepository,
            subscriptionMatrixRepository = subscriptionMatrixRepository
        )
    }

    @Provides
    @Singleton
    fun provideStatusMessageRepository(firebaseProvider: FirebaseProvider): StatusMessageRepository {
        // The status, subscription-matrix and app-update repositories are each built only from
        // FirebaseProvider, and this module hands them to ConfigRefresher rather than using them
        // directly.
        return StatusMessageRepository(firebaseProvider = firebaseProvider)
    }

    @Provides
    @Singleton
    fun provideSubscriptionMatrixRepository(
        firebaseProvider: FirebaseProvider,
    ): SubscriptionMatrixRepository {
        return SubscriptionMatrixRepository(firebaseProvider = firebaseProvider)
    }

    @Provides
    @Singleton
    fun provideAppUpdateRepository(
        firebaseProvider: FirebaseProvider,
    ): AppUpdateRepository {
        return AppUpdateRepository(firebaseProvider = firebaseProvider)
    }

    @Provides
    @Singleton
    fun provideOpenIdConnectConfig(
        @ApplicationContext applicationContext: Context,
    ): OpenIdConnectAuthConfiguration {
        // createConfig is an extension imported from app.auth2 that builds the configuration from
        // the application context, and its result feeds whichever AuthManager variant is chosen
        // below.
        return OpenIdConnectAuthConfiguration.createConfig(applicationContext = applicationContext)
    }

    @Provides
    @Singleton
    fun provideAuthManager(
        @ApplicationContext applicationContext: Context,
        serializationInterface: SerializationInterface,
        openIdConnectAuthManagerConfiguration: OpenIdConnectAuthConfiguration,
        deviceInformationProvider: DeviceInformationProvider
    ): AuthManager {
        // useMedieLogin selects between two managers that take the same four dependencies; only
        // the argument style differs between the branches.
        val authManager = if (AuthConstants.useMedieLogin) {
            MedieAuthManager(
                applicationContext,
                serializationInterface,
                openIdConnectAuthManagerConfiguration,
                deviceInformationProvider
            )
        } else {
            DefaultAuthManager(
                applicationContext = applicationContext,
                serializationInterface = serializationInterface,
                openIdConnectAuthManagerConfiguration = openIdConnectAuthManagerConfiguration,
                deviceInformationProvider = deviceInformationProvider,
            )
        }
        // The chosen manager is wrapped only when the debug menu is on. `JpTracking`,
        // `BffService` and the reading list all receive this same instance, wrapped or not.
        return if (AuthConstants.debug_menu_enabled) {
            SwitchingAuthManager(authManager)
        } else {
            authManager
        }
    }

    /**
     * This dependency chain must stay acyclic. `DeviceInformationProvider` needs consent
     * management, `AuthManager` needs `DeviceInformationProvider`, and `JpTracking` and
     * `BffService` need both.
     */
    @Provides
    @Singleton
    fun provideDeviceInformation(
        @ApplicationContext applicationContext: Context,
        abstractConsentManagement: AbstractConsentManagement,
    ): DeviceInformationProvider {
        // The consent management passed in is whichever implementation provideConsentManagement
        // picked, so the Usercentrics or mock choice reaches device information, and through it
        // AuthManager, JpTracking and BffService.
        return AppDeviceInformation(
            applicationContext = applicationContext,
            abstractConsentManagement = abstractConsentManagement,
        )
    }

    // Clears the local Firestore cache in the background; failures are only reported
    fun startFirestoreMigration() {
        // Dispatchers.IO keeps the await off the injecting thread, so the provider returns at
        // once. The launched job is not kept, so callers can neither wait for it nor cancel it.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.IO) {
            try {
                // await suspends until the Firestore Task completes and rethrows its failure,
                // which sends any error into the catch below.
                Firebase.firestore
                    .clearPersistence()
                    .await()
            } catch (e: Exception) {
                // The failure is logged to Crashlytics under the "Migration" tag and then
                // swallowed, so repository creation goes on either way.
                JPLog.logException(Firebase.crashlytics, "Migration", e.fillInStackTrace())
            }
        }
    }

    @Provides
    @Singleton
    fun provideConsentManagement(@ApplicationContext applicationContext: Context): AbstractConsentManagement {
        // Usercentrics is chosen only when usercentricsEnabled holds and the settings-id string
        // passes isNotBlank. Otherwise the mock manager is used alone.
        return if (AuthConstants.usercentricsEnabled &&
            "YOUR_USERCENTRICS_SETTINGS_ID".isNotBlank()
        ) {
            val usercentricsConsentManagement =
                UsercentricsConsentManagement(context = applicationContext)
            // With the debug menu on, the Usercentrics manager is handed to MockConsentManager
            // instead of being returned directly, under the same flag that wraps AuthManager in
            // provideAuthManager.
            if (AuthConstants.debug_menu_enabled) {
                MockConsentManager(applicationContext = applicationContext, usercentricsConsentManagement)
            } else {
                usercentricsConsentManagement
            }
        } else {
            MockConsentManager(applicationContext = applicationContext)
        }
    }

    @Provides
    @Singleton
    fun provideReadArticleTracker(): BookmarkStore {
        // Both trackers are bound as BookmarkStore, so injection sites see one type whatever
        // register_article_is_read says.
        return if (AuthConstants.register_article_is_read) {
            ReadArticleTracker()
        } else {
            NoOpReadArticleTracker()
        }
    }

    @Provides
    @Singleton
    fun provideReadingList(
        authManager: AuthManager,
        dataRepository: ArticleRepository,
        bffService: BffService
    ): ArticleReadingListRepository {
        // The BFF reading list talks to `BffService` directly. The fallback goes through
        // whichever `ArticleRepository` `use_bff_for_frontpages` selected.
        return if (AuthConstants.can_use_bff_for_reading_list) {
            // The BFF reading list receives the same AuthManager instance as BffService and
            // JpTracking, so all three share one auth state.
            BffReadingListRepository(
                authManager,
                bffService
            )
        } else {
            DataReadingListRepository(dataRepository)
        }
    }
}
