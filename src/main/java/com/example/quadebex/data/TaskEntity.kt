package com.example.quadebex.data

/**
 * Entity for a daily task.
 * 
 * Tasks are stored with a day ISO string to organize them by day.
 * The synced flag indicates whether the task has been synced remotely.
 */
data class TaskEntity(
    val id: String,                        // Unique task identifier
    val title: String,                     // Task title/description
    val dayIso: String,                    // Day in ISO format
    val done: Boolean,                     // Completion status
    val rank: Int? = null,                 // Optional task rank/priority
    val color: Int? = null,                // Optional task color
    val quadrant: Int? = null,             // Optional quadrant for the Important & Urgent matrix
    val synced: Boolean = false            // Sync status
)
