/*
 * Declares the Room queries for the tasks table: lists that re-emit as rows change for one day or
 * for unfinished work, a one-shot fetch of rows whose isSynced flag is 0, and writes where an
 * insert replaces any row with the same key.
 */
package com.example.quadebex.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    /**
     * IN with one value acts as equality; day is compared as text, which matches date order for
     * ISO dates; unfinished earlier tasks join the day's, sorted unfinished first, then by
     * position.
     */
    @Query("SELECT * FROM tasks WHERE day IN (:dayIso) OR (isCompleted = 0 AND day < :dayIso) ORDER BY isCompleted ASC, position ASC")
    fun getTasksForDayWithOverdue(dayIso: String): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE day IN (:dayIso) ORDER BY isCompleted ASC, position ASC")
    fun getTasksForDay(dayIso: String): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE isCompleted = 0 ORDER BY day DESC, position DESC")
    fun getAllUncompletedTasks(): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE isSynced = 0")
    suspend fun getUnsyncedTasks(): List<TaskEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: TaskEntity)

    @Update
    suspend fun update(task: TaskEntity)

    @Delete
    suspend fun delete(task: TaskEntity)

    @Query("DELETE FROM tasks")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tasks: List<TaskEntity>)
}
