package app.sync

import com.google.firebase.firestore.QueryDocumentSnapshot
import dk.jp.android.entities.capi.article.Article
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts a snapshot into an [Article], copies the document id to
 * [Article.idString], then emits the [Article] into a flow collector.
 */
object ArticleSnapshotMapper {
    /**
     * @param flowCollector downstream collector receiving mapped article.
     * @param snapshot source snapshot from Firestore.
     */
    suspend fun collectArticle(
        flowCollector: FlowCollector<Article>,
        snapshot: QueryDocumentSnapshot
    ) {
        // A QueryDocumentSnapshot always holds data, so toObject returns a non-null Article here.
        val article = snapshot.toObject(Article::class.java)
        // The document id is set separately from the deserialized fields.
        article.idString = snapshot.id
        // Exactly one article is emitted per snapshot, after the id is set, so collectors always
        // see the document id.
        flowCollector.emit(article)
    }
}
