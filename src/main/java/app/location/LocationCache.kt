/*
 * Wraps key-value storage for two location strings. The injected value is only read here, while
 * the cached value is both read and overwritten, and each read gives null when the value is
 * absent.
 */
package app.location

import app.storage.KeyValueStorage
import app.storage.StorageKey

class LocationCache(
    private val keyValueStorage: KeyValueStorage,
) : LocationStore {

    override fun getInjectedLocation(): String? {
        return keyValueStorage.getString(StorageKey.INJECTED_LOCATION.key, null)
    }

    override fun getLocation(): String? {
        return keyValueStorage.getString(StorageKey.LOCATION_CACHE.key, null)
    }

    override fun setLocation(location: String) {
        keyValueStorage.putString(StorageKey.LOCATION_CACHE.key, location)
    }
}
