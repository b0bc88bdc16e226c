/*
 * Tests SupabaseAuthManager and RemoteTaskRepository directly against TestBackend, with a newly
 * signed-up user for each test. Each test then syncs, fetches or deletes tasks and settings, and
 * reads the backend tables through the supabase client to check what was written.
 */
package com.example.quadebex

import android.os.Looper
import com.example.quadebex.data.ReminderSettings
import com.example.quadebex.data.RemoteDeletedTask
import com.example.quadebex.data.RemoteTask
import com.example.quadebex.data.RemoteTaskRepository
import com.example.quadebex.data.TaskEntity
import com.example.quadebex.data.auth.SignUpResult
import com.example.quadebex.data.auth.SupabaseAuthManager
import com.example.quadebex.data.supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The app's Supabase code against the stand-in, joined as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class RemoteTaskRepositoryTest {
    private val email = "remote-${UUID.randomUUID()}@example.com"
    private lateinit var authManager: SupabaseAuthManager
    private lateinit var remote: RemoteTaskRepository

    @Before
    fun signUpAndIn() = runBlocking {
        TestBackend.reset()
        authManager = SupabaseAuthManager(supabase)
        remote = RemoteTaskRepository(supabase, authManager)
        // Sign-up must give Success with a null value before sign-in is tried.
        assertEquals(SignUpResult.Success(null), authManager.signUp(email, "secret123"))
        authManager.signIn(email, "secret123").getOrThrow()
        // getOrThrow only proves that the sign-in call succeeded. The user id becomes visible once
        // the main looper runs, so the loop idles it until the id appears.
        while (authManager.getUserId() == null) shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * All fields but the quadrant are fixed, so tasks differ only in quadrant and a new UUID.
     */
    private fun task(quadrant: Int?) = TaskEntity(UUID.randomUUID().toString(), "q$quadrant", "2026-12-11", false, rank = 1, color = 2, quadrant = quadrant)

    private suspend fun remoteTasks() = supabase.postgrest["tasks"].select().decodeList<RemoteTask>()

    @Test
    fun signInGivesTheUsersSessionAndAWrongPasswordTheServersMessage() = runBlocking {
        assertEquals(email, authManager.getEmail())
        assertEquals(supabase.auth.currentUserOrNull()?.id, authManager.getUserId())
        val failure = authManager.signIn(email, "not-the-password").exceptionOrNull()
        // The failure message starts with the server's error code, followed by its text in
        // parentheses.
        assertTrue(failure?.message.orEmpty().startsWith("invalid_credentials (Invalid login credentials"))
    }

    @Test
    fun syncedTasksCarryTheirQuadrantAsEisenhowerRankAndComeBack() = runBlocking {
        val tasks = listOf(1, 2, 3, 4, null).map { task(it) }
        tasks.forEach { assertTrue(remote.syncTask(it).isSuccess) }
        val ranks = remoteTasks().associate { it.id to it.eisenhowerRank }
        // Quadrants 1 to 4 map to doItNow, schedule, delegate and deleteIt. A null quadrant stays
        // null.
        assertEquals(listOf("doItNow", "schedule", "delegate", "deleteIt", null), tasks.map { ranks[it.id] })
        // Fetched tasks equal what was sent, except that synced is true. The comparison uses sets,
        // so order is ignored.
        assertEquals(tasks.map { it.copy(synced = true) }.toSet(), remote.fetchAllTasks().toSet())
    }

    @Test
    fun deletingATaskLogsItAndRemovesIt() = runBlocking {
        val task = task(1)
        remote.syncTask(task)
        // Delete both removes the row from tasks and logs its id in deleted_tasks.
        assertTrue(remote.deleteTask(task.id).isSuccess)
        assertEquals(emptyList<RemoteTask>(), remoteTasks())
        assertEquals(listOf(task.id), supabase.postgrest["deleted_tasks"].select().decodeList<RemoteDeletedTask>().map { it.taskId })
        // Once signed out, deleteTask returns a failed Result instead of throwing.
        authManager.signOut()
        assertTrue(remote.deleteTask(task.id).isFailure)
    }

    @Test
    fun settingsRoundTrip() = runBlocking {
        val settings = ReminderSettings(true, "18:45", listOf(false, true, false, true, false, true, false))
        assertTrue(remote.syncSettings(settings).isSuccess)
        assertEquals(settings, remote.fetchSettings())
    }

    @Test
    fun anEndedSessionIsRefreshedAndTheSyncRetried() = runBlocking {
        // The user's sessions are ended first, so syncTask can only succeed by refreshing the
        // session and retrying.
        TestBackend.stub.endSessions(email)
        val task = task(2)
        assertTrue(remote.syncTask(task).isSuccess)
        assertEquals(listOf(task.id), remoteTasks().map { it.id })
    }
}
