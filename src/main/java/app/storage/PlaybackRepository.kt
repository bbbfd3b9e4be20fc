package app.storage

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import dk.jp.android.features.roomStorage.JPRoomDatabase

/**
 * The saved podcast playback positions, for code that Hilt does not inject: reads the app's Room
 * database from the singleton component. The context must let Hilt reach the application.
 */
class PlaybackRepository(applicationContext: Context) {
    val database: JPRoomDatabase = EntryPointAccessors.fromApplication(
        applicationContext,
        PlaybackEntryPoint::class.java
    )
        .provideDatabase()

    /**
     * Hilt generates the implementation of this interface.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PlaybackEntryPoint {
        fun provideDatabase(): JPRoomDatabase
    }
}
