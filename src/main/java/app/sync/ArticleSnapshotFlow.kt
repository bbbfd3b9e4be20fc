package app.sync

import com.google.firebase.firestore.QueryDocumentSnapshot
import dk.jp.android.entities.capi.article.Article
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Maps Firestore snapshots into a cold [Flow] of [Article].
 *
 * The mapping is done by [ArticleSnapshotMapper] and runs on
 * [Dispatchers.IO] through [flowOn].
 */
object ArticleSnapshotFlow {
    /**
     * @param snapshot query document snapshot returned by Firestore.
     * @return [Flow] emitting one mapped [Article].
     */
    fun mapSnapshot(snapshot: QueryDocumentSnapshot): Flow<Article> = flow {
        // Each collection reruns the mapping; flowOn moves deserialization to the IO dispatcher
        // while the collector keeps its own context.
        ArticleSnapshotMapper.collectArticle(this, snapshot)
    }.flowOn(Dispatchers.IO)
}
