package com.example.quadebex.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Rows of the "tasks" and "deleted_tasks" tables. No default values: supabase-kt leaves defaults out of an upsert.
@Serializable
data class RemoteTask(
    val id: String,
    @SerialName("user_id") val userId: String,
    val title: String,
    @SerialName("is_completed") val isCompleted: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("task_date") val taskDate: String,
    @SerialName("last_modified_at") val lastModifiedAt: String,
    @SerialName("eisenhower_rank") val eisenhowerRank: String?,
    val rank: Int?,
    val color: Int?
)

@Serializable
data class RemoteDeletedTask(
    @SerialName("user_id") val userId: String,
    @SerialName("task_id") val taskId: String,
    @SerialName("deleted_at") val deletedAt: String
)
