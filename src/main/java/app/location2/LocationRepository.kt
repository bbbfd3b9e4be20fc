/*
 * Keeps a location as JSON text in a LocationStore, which has a main entry and a separate fallback
 * entry. Saving wraps the location in LocationData and then LocationDataResponse, encodes it with
 * defaultJson and writes only the main entry, never the fallback. Both reads decode the stored
 * text back into that response type and return what its a() gives.
 */
package app.location2

import app.serialization.SerializationInterface as JsonParser
import app.serialization.defaultJson
import app.location.LocationStore
import com.usercentrics.sdk.v2.location.data.LocationData
import com.usercentrics.sdk.v2.location.data.LocationDataResponse
import com.usercentrics.sdk.v2.location.data.UsercentricsLocation
import kotlinx.serialization.encodeToString

internal class LocationRepository(
    private val locationCache: LocationStore,
    private val jsonParser: JsonParser,
): LocationDataSource {
    /**
     * Null when nothing is cached; malformed text makes decoding throw instead of returning null.
     */
    override fun getCachedLocation(): LocationData? {
        return locationCache.getLocationJson()?.let { locationCachedJSON ->
            parseLocation(locationCachedJSON)
        }
    }

    override fun getFallbackLocation(): LocationData? {
        return locationCache.getFallbackLocationJson()?.let { fallbackLocationCachedJSON ->
            parseLocation(fallbackLocationCachedJSON)
        }
    }

    override fun saveLocation(location: UsercentricsLocation) {
        val jsonString = defaultJson.encodeToString<LocationDataResponse>(
            LocationDataResponse(
                LocationData(
                    location
                )
            )
        )
        locationCache.setLocationJson(jsonString)
    }

    fun parseLocation(locationCachedJSON: String): LocationData {
        val locationDataResponse = defaultJson.decodeFromString(LocationDataResponse.serializer(), locationCachedJSON)
        return locationDataResponse.a()
    }

}
