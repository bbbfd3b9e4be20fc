// Stand-in for Firebase Firestore (not served): the database is the stand-in server's data folder
// (system property standin.data, default stubs/server). A collection path names a folder of
// <document id>.json files under it, or a <path>.json array whose objects are documents keyed by
// their "id". Reads from the server keep the documents in an in-memory cache, which Source.CACHE
// reads and clearPersistence empties.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import server.StandInServer

class FirebaseFirestore private constructor() {
    private val cache = ConcurrentHashMap<String, ConcurrentHashMap<String, JsonObject>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /**
     * This stub always clears and succeeds, unlike the library, which fails the task with
     * FAILED_PRECONDITION once the instance has started.
     */
    fun clearPersistence(): Task<Void> {
        cache.clear()
        return Tasks.forResult(null)
    }

    internal fun read(path: String, source: Source): Map<String, JsonObject> {
        val cached = cache.getOrPut(path) { ConcurrentHashMap() }
        if (source == Source.CACHE) return HashMap(cached)
        val documents = serverDocuments(path)
        cached.putAll(documents)
        return documents
    }

    internal fun read(path: String, id: String, source: Source): JsonObject? {
        val cached = cache.getOrPut(path) { ConcurrentHashMap() }
        // A document that is not in the cache gives a snapshot with null data here, unlike the
        // library, whose cache-only get fails the task.
        if (source == Source.CACHE) return cached[id]
        val document = (parse(File(StandInServer.dataDir, "$path/$id.json")) as? JsonObject) ?: serverDocuments(path)[id]
        document?.let { cached[id] = it }
        return document
    }

    private fun parse(file: File): JsonElement? = if (file.isFile) json.parseToJsonElement(file.readText()) else null

    private fun serverDocuments(path: String): Map<String, JsonObject> {
        val documents = linkedMapOf<String, JsonObject>()
        File(StandInServer.dataDir, path).listFiles { file -> file.name.endsWith(".json") }?.sortedBy { it.name }?.forEach {
            (parse(it) as? JsonObject)?.let { document -> documents[it.name.removeSuffix(".json")] = document }
        }
        (parse(File(StandInServer.dataDir, "$path.json")) as? JsonArray)?.forEach {
            val document = it as? JsonObject ?: return@forEach
            (document["id"] as? JsonPrimitive)?.content?.let { id -> documents[id] = document }
        }
        return documents
    }

    companion object {
        internal val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }
        private val instance = FirebaseFirestore()

        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()

/** Where a read looks: the server (the data files) with the cache kept, or the cache only. */
enum class Source { DEFAULT, SERVER, CACHE }

class CollectionReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, path, documentPath)

    fun get(source: Source): Task<QuerySnapshot> =
        Tasks.forResult(QuerySnapshot(firestore.read(path, source).map { QueryDocumentSnapshot(it.key, it.value) }))
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val id: String,
) {
    fun get(source: Source): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(id, firestore.read(collectionPath, id, source)))
}

open class DocumentSnapshot internal constructor(val id: String, internal val data: JsonObject?) {
    /** The document as [valueType] (a serializable entity), or null when it does not exist. */
    open fun <T> toObject(valueType: Class<T>): T? = data?.let { decode(it, valueType) }

    /**
     * Decodes through kotlinx.serialization, so the entity needs a serializer, and Exclude and
     * IgnoreExtraProperties have no effect here, unlike the library's mapper, which reads bean
     * getters and setters.
     */
    internal fun <T> decode(element: JsonElement, valueType: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return FirebaseFirestore.json.decodeFromJsonElement(serializer(valueType), element) as T
    }
}

class QueryDocumentSnapshot internal constructor(id: String, data: JsonObject) : DocumentSnapshot(id, data) {
    override fun <T> toObject(valueType: Class<T>): T = decode(data!!, valueType)
}

class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    override fun iterator(): Iterator<QueryDocumentSnapshot> = documents.iterator()
}
