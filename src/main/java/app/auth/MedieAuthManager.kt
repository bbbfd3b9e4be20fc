package app.auth

import android.content.Context
import app.serialization.SerializationInterface
import auth.config.OpenIdConnectAuthConfiguration

/**
 * The auth manager AppModule picks when AuthConstants.useMedieLogin is set; it signs in the same
 * way with the configuration it is given.
 */
class MedieAuthManager(
    applicationContext: Context,
    serializationInterface: SerializationInterface,
    openIdConnectAuthManagerConfiguration: OpenIdConnectAuthConfiguration,
    deviceInformationProvider: DeviceInformationProvider,
) : DefaultAuthManager(
    applicationContext,
    serializationInterface,
    openIdConnectAuthManagerConfiguration,
    deviceInformationProvider,
)
