/*
 * SerializationImpl returns the shared defaultJson, which ignores unknown keys, coerces invalid
 * input values to defaults and parses leniently.
 */
package app.serialization

import kotlinx.serialization.json.Json

/** The app's one kotlinx JSON configuration. */
interface SerializationInterface {
    val json: Json
}

class SerializationImpl : SerializationInterface {
    override val json: Json = defaultJson
}

val defaultJson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    isLenient = true
}
