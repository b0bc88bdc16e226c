/*
 * Maps local task and reminder-settings records to rows in the "tasks", "deleted_tasks" and
 * "user_settings" tables of a Supabase Postgrest backend, and maps them back. Reads return an
 * empty list or null on any error. Writes go through performWithRetry and come back as a Result.
 * Every query is scoped to the user id from authManager. An expired session triggers one refresh
 * and one retry before failing.
 */
package com.example.quadebex.data

import com.example.quadebex.data.auth.SupabaseAuthManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.datetime.Clock

class RemoteTaskRepository(
    private val supabase: SupabaseClient,
    private val authManager: SupabaseAuthManager
) {
    /**
     * Quadrants 1 to 4 map to rank names; any other value, including null, gives null.
     * mapRankToQuadrant below must stay its exact inverse so a task round-trips.
     */
    private fun mapQuadrantToRank(quadrant: Int?): String? = when (quadrant) {
        1 -> "doItNow"
        2 -> "schedule"
        3 -> "delegate"
        4 -> "deleteIt"
        else -> null
    }

    private fun mapRankToQuadrant(rank: String?): Int? = when (rank) {
        "doItNow" -> 1
        "schedule" -> 2
        "delegate" -> 3
        "deleteIt" -> 4
        else -> null
    }

    suspend fun fetchAllTasks(): List<TaskEntity> {
        return try {
            // With no signed-in user this returns an empty list without querying.
            val userId = authManager.getUserId() ?: return emptyList()
            // The stored taskDate is cut at the first "T", so "…T12:00:00Z" written by syncTask
            // becomes the plain day again. Rows read here are marked synced.
            supabase.postgrest["tasks"].select {
                filter { eq("user_id", userId) }
            }.decodeList<RemoteTask>().map { task ->
                TaskEntity(
                    id = task.id,
                    title = task.title,
                    dayIso = task.taskDate.substringBefore("T"),
                    done = task.isCompleted,
                    rank = task.rank,
                    color = task.color,
                    quadrant = mapRankToQuadrant(task.eisenhowerRank),
                    synced = true
                )
            }
        } catch (e: Exception) {
            // A network or decode failure also yields an empty list, so callers cannot tell an
            // error from having no tasks.
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Upsert writes the whole row. createdAt and lastModifiedAt get the same instant, and the day
     * is stored at noon UTC, e.g. dayIso D becomes "DT12:00:00Z".
     */
    suspend fun syncTask(task: TaskEntity): Result<Unit> {
        return performWithRetry {
            val userId = authManager.requireUserId()
            val now = Clock.System.now().toString()
            supabase.postgrest["tasks"].upsert(
                RemoteTask(
                    id = task.id,
                    userId = userId,
                    title = task.title,
                    isCompleted = task.done,
                    createdAt = now,
                    taskDate = "${task.dayIso}T12:00:00Z",
                    lastModifiedAt = now,
                    eisenhowerRank = mapQuadrantToRank(task.quadrant),
                    rank = task.rank,
                    color = task.color
                )
            )
        }
    }

    /**
     * The deletion is logged first and the row is removed second. On a retry, performWithRetry
     * runs both steps again.
     */
    suspend fun deleteTask(taskId: String): Result<Unit> {
        return performWithRetry {
            val userId = authManager.requireUserId()
            val deletedTask = RemoteDeletedTask(
                userId = userId,
                taskId = taskId,
                deletedAt = Clock.System.now().toString()
            )
            
            // 1. Log to deleted_tasks
            supabase.postgrest["deleted_tasks"].upsert(deletedTask)
            
            // 2. Delete from tasks
            supabase.postgrest["tasks"].delete {
                // Matching on both id and user_id limits the delete to the caller's own row.
                filter {
                    eq("id", taskId)
                    eq("user_id", userId)
                }
            }
        }
    }

    suspend fun syncSettings(settings: ReminderSettings): Result<Unit> {
        return performWithRetry {
            val userId = authManager.requireUserId()
            // Days are stored as one comma-joined string, e.g. [true, false] becomes "true,false".
            supabase.postgrest["user_settings"].upsert(
                RemoteSettings(
                    userId = userId,
                    isEnabled = settings.isEnabled,
                    time = settings.time,
                    days = settings.days.joinToString(",")
                )
            )
        }
    }

    suspend fun fetchSettings(): ReminderSettings? {
        return try {
            val userId = authManager.getUserId() ?: return null
            supabase.postgrest["user_settings"]
                .select { filter { eq("user_id", userId) } }
                .decodeList<RemoteSettings>()
                .firstOrNull()?.let {
                    // Splitting on commas reverses syncSettings. Any piece other than "true"
                    // (case-insensitive) reads as false. Only the first matching row is used.
                    ReminderSettings(
                        isEnabled = it.isEnabled,
                        time = it.time,
                        days = it.days.split(",").map { d -> d.toBoolean() }
                    )
                }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A missing user fails fast with "Not logged in". A 401 response, or any exception whose
     * message contains "JWT expired", refreshes the session and runs action exactly once more. Any
     * error from that retry is returned as is.
     */
    private suspend fun performWithRetry(action: suspend () -> Unit): Result<Unit> {
        try {
            if (authManager.getUserId() == null) return Result.failure(Exception("Not logged in"))
            action()
            return Result.success(Unit)
        } catch (e: ResponseException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                // Session might have expired, try to refresh and retry once
                val refreshed = authManager.refreshSession()
                if (refreshed.isSuccess) {
                    try {
                        action()
                        return Result.success(Unit)
                    } catch (retryException: Exception) {
                        retryException.printStackTrace()
                        return Result.failure(retryException)
                    }
                } else {
                    // If the refresh fails, the user is signed out and the original error is
                    // returned.
                    authManager.signOut()
                    return Result.failure(e)
                }
            }
            // Any other HTTP status is returned as a failure without a retry.
            e.printStackTrace()
            return Result.failure(e)
        } catch (e: Exception) {
            // The expiry check matches the error text, so it only catches errors whose message
            // carries that phrase.
            if (e.message?.contains("JWT expired", ignoreCase = true) == true) {
                val refreshed = authManager.refreshSession()
                if (refreshed.isSuccess) {
                    try {
                        action()
                        return Result.success(Unit)
                    } catch (retryException: Exception) {
                        retryException.printStackTrace()
                        return Result.failure(retryException)
                    }
                } else {
                    authManager.signOut()
                    return Result.failure(e)
                }
            }
            e.printStackTrace()
            return Result.failure(e)
        }
    }
}
