package com.example.quadebex.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entity for a daily task.
 * 
 * Tasks are stored with a day ISO string to organize them by day.
 * The synced flag indicates whether the task has been synced remotely.
 */
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String,                        // Unique task identifier
    val title: String,                     // Task title/description
    @ColumnInfo(name = "day") val dayIso: String,                    // Day in ISO format
    @ColumnInfo(name = "isCompleted") val done: Boolean,                     // Completion status
    @ColumnInfo(name = "position") val rank: Int? = null,                 // Optional task rank/priority
    val color: Int? = null,                // Optional task color
    val quadrant: Int? = null,             // Optional quadrant for the Important & Urgent matrix
    @ColumnInfo(name = "isSynced") val synced: Boolean = false            // Sync status
)
