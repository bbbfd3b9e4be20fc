/*
 * Gives code that can't use constructor injection the singleton-scoped DeviceInformationProvider.
 * The Hilt entry point is resolved from the application context once, when the locator is
 * constructed, and the result is kept in deviceInformation.
 */
package app.analytics

import android.content.Context
import app.auth.DeviceInformationProvider
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

class DeviceInformationLocator(applicationContext: Context) {
    val deviceInformation: DeviceInformationProvider = EntryPointAccessors.fromApplication(
        applicationContext,
        DeviceInformationEntryPoint::class.java
    )
        .provideDeviceInformation()

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DeviceInformationEntryPoint {
        fun provideDeviceInformation(): DeviceInformationProvider
    }
}
