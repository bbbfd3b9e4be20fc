/*
 * Room access to stored podcast episodes: insert overwrites a conflicting row, and findEpisode
 * returns null when no row has the id.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import model.PodcastEntity

@Dao
interface PodcastDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: PodcastEntity)

    @Query("SELECT * FROM podcast_episodes WHERE episodeId = :episodeId")
    fun findEpisode(episodeId: Int): PodcastEntity?
}
