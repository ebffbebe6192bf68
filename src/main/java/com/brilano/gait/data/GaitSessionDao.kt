/*
 * Reads and writes gait_sessions rows through Room, using soft delete: trashSession stamps
 * deletedAtMs, restoreSession sets it back to 0, and the list queries filter on that column to
 * keep live and trashed rows apart. Flow queries emit again whenever the table changes, while
 * suspend queries run once. Upload progress moves through updateUploadState, markUploaded and
 * markInfoChangedSinceUpload.
 */
package com.brilano.gait.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GaitSessionDao {
    /**
     * Returns the new row id; an id of 0 lets autoGenerate assign one.
     */
    @Insert
    suspend fun insertSession(session: GaitSession): Long

    @Query("SELECT * FROM gait_sessions WHERE deletedAtMs = 0 ORDER BY startTimeMs DESC")
    fun getAllSessions(): Flow<List<GaitSession>>

    @Query("SELECT * FROM gait_sessions WHERE deletedAtMs > 0 ORDER BY deletedAtMs DESC")
    fun getTrashedSessions(): Flow<List<GaitSession>>

    @Query("SELECT COUNT(*) FROM gait_sessions WHERE deletedAtMs > 0")
    fun getTrashedCount(): Flow<Int>

    /**
     * Returns only live sessions that start at or after sinceMs, newest first.
     */
    @Query("SELECT * FROM gait_sessions WHERE startTimeMs >= :sinceMs AND deletedAtMs = 0 ORDER BY startTimeMs DESC")
    fun getSessionsSince(sinceMs: Long): Flow<List<GaitSession>>

    @Query("SELECT * FROM gait_sessions WHERE deletedAtMs > 0 ORDER BY deletedAtMs DESC")
    suspend fun getTrashedSessionsOnce(): List<GaitSession>

    /**
     * These lookups ignore deletedAtMs, so they also return trashed sessions.
     */
    @Query("SELECT * FROM gait_sessions WHERE id = :id LIMIT 1")
    suspend fun getSessionById(id: Long): GaitSession?

    @Query("SELECT * FROM gait_sessions WHERE id = :id LIMIT 1")
    fun observeSession(id: Long): Flow<GaitSession?>

    @Query("UPDATE gait_sessions SET deletedAtMs = :timestampMs WHERE id = :id")
    suspend fun trashSession(id: Long, timestampMs: Long)

    @Query("UPDATE gait_sessions SET deletedAtMs = 0 WHERE id = :id")
    suspend fun restoreSession(id: Long)

    /**
     * Removes the row permanently whether or not it is in the trash.
     */
    @Query("DELETE FROM gait_sessions WHERE id = :id")
    suspend fun deleteSession(id: Long)

    @Query("DELETE FROM gait_sessions WHERE deletedAtMs > 0")
    suspend fun deleteAllTrashed()

    /**
     * Clears live and trashed rows alike.
     */
    @Query("DELETE FROM gait_sessions")
    suspend fun deleteAll()

    @Update
    suspend fun updateSession(session: GaitSession)

    @Query("UPDATE gait_sessions SET uploadState = :state, uploadError = :error WHERE id = :id")
    suspend fun updateUploadState(id: Long, state: Int, error: String)

    /**
     * Sets state 2 together with the time, remote key and version in one statement; uploadError
     * and infoChangedSinceUpload keep their previous values.
     */
    @Query("UPDATE gait_sessions SET uploadState = 2, uploadedAtMs = :timestampMs, remoteKey = :remoteKey, uploadVersion = :version WHERE id = :id")
    suspend fun markUploaded(id: Long, timestampMs: Long, remoteKey: String, version: Int)

    /**
     * When uploadVersion is 1, setting this flag makes canUploadRevision true.
     */
    @Query("UPDATE gait_sessions SET infoChangedSinceUpload = 1 WHERE id = :id")
    suspend fun markInfoChangedSinceUpload(id: Long)
}
