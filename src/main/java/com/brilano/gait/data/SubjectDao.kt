/*
 * Room access to the subjects table, covering insert, update, lookup and delete by id, plus an
 * observed list of all subjects.
 */
package com.brilano.gait.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SubjectDao {
    /**
     * With ABORT, a conflicting insert throws, and a successful insert returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(subject: SubjectRecord): Long

    @Update
    suspend fun update(subject: SubjectRecord)

    @Query("SELECT * FROM subjects WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): SubjectRecord?

    @Query("SELECT * FROM subjects ORDER BY id ASC")
    fun getAll(): Flow<List<SubjectRecord>>

    @Query("DELETE FROM subjects WHERE id = :id")
    suspend fun delete(id: Long)
}
