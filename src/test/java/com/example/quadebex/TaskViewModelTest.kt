/*
 * Tests TaskViewModel built from the real Room DAO, DataStore settings and a signed-out auth
 * manager. Tests write rows straight into the DAO and watch the view model's StateFlows react.
 * Both flows are collected on Dispatchers.Main for the whole test. await then idles the
 * Robolectric main looper until a condition holds, so those collectors and the view model's
 * coroutines get to run.
 */
package com.example.quadebex

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.quadebex.data.RemoteTaskRepository
import com.example.quadebex.data.SettingsRepository
import com.example.quadebex.data.TaskDao
import com.example.quadebex.data.TaskEntity
import com.example.quadebex.data.appContext
import com.example.quadebex.data.auth.SupabaseAuthManager
import com.example.quadebex.data.createDataStore
import com.example.quadebex.data.getDatabaseBuilder
import com.example.quadebex.data.getRoomDatabase
import com.example.quadebex.data.supabase
import com.example.quadebex.viewmodel.TaskViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** TaskViewModel joined as MainActivity joins it (real Room DAO; signed out, so nothing reaches the stand-in). */
@RunWith(RobolectricTestRunner::class)
class TaskViewModelTest {
    private val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    private val yesterday = today.minus(1, DateTimeUnit.DAY).toString()
    /**
     * Runs on Robolectric's main looper, so its collectors only move when await idles that looper.
     * tearDown cancels it after each test.
     */
    private val collectors = CoroutineScope(Dispatchers.Main)
    private lateinit var dao: TaskDao
    private lateinit var viewModel: TaskViewModel

    @Before
    fun setUp() {
        TestBackend.reset()
        appContext = ApplicationProvider.getApplicationContext()
        dao = getRoomDatabase(getDatabaseBuilder()).taskDao()
        val authManager = SupabaseAuthManager(supabase)
        viewModel = TaskViewModel(dao, SettingsRepository(createDataStore(appContext)), RemoteTaskRepository(supabase, authManager), authManager)
        // Keeps both flows collected for the whole test, so await sees their values change.
        listOf(viewModel.tasks, viewModel.isRankingForced).forEach { flow -> collectors.launch { flow.collect {} } }
    }

    @After
    fun tearDown() = collectors.cancel()

    /**
     * Checks value, idling the main looper between checks so the DAO's emissions and the view
     * model's work run. After 10 s it fails and shows the last value.
     */
    private fun <T> StateFlow<T>.await(condition: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition(value)) {
            check(System.currentTimeMillis() < deadline) { "still $value" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return value
    }

    private fun task(id: String, day: String = today.toString(), quadrant: Int? = null, color: Int? = null, rank: Int? = null, done: Boolean = false) =
        TaskEntity(id = id, title = id, dayIso = day, done = done, rank = rank, color = color, quadrant = quadrant)

    @Test
    fun todayShowsOverdueTasksAnotherDayOnlyItsOwnInQuadrantColourRankOrder() = runBlocking {
        // Today's tasks have mixed quadrants, colours and ranks. Yesterday has one open and one
        // done task, and tomorrow has one task.
        dao.insertAll(listOf(
            task("unsorted"), task("schedule", quadrant = 2, color = 0), task("now-red-2", quadrant = 1, color = 0, rank = 2),
            task("now-green", quadrant = 1, color = 2), task("now-red-1", quadrant = 1, color = 0, rank = 1),
            task("overdue", day = yesterday, quadrant = 3), task("overdue-done", day = yesterday, done = true),
            task("tomorrow", day = today.plus(1, DateTimeUnit.DAY).toString(), quadrant = 4)
        ))
        // Tasks are ordered by quadrant, 1 to 3, with unsorted last. Within quadrant 1, colour 0
        // comes before 2, and within colour 0, rank 1 before 2. Yesterday's open task joins today,
        // while its done task and tomorrow's task are left out.
        val expected = listOf("now-red-1", "now-red-2", "now-green", "schedule", "overdue", "unsorted")
        assertEquals(expected, viewModel.tasks.await { it.size == 6 }.map { it.id })
        viewModel.prevDay()
        // On yesterday's page, only its own rows are listed, the done one included.
        assertEquals(listOf("overdue", "overdue-done"), viewModel.tasks.await { list -> list.all { it.dayIso == yesterday } }.map { it.id })
    }

    @Test
    fun rankingIsForcedFromTwentyUnsortedTasksUntilNoneIsLeft() = runBlocking {
        // 19 unsorted tasks stay below the limit, and the twentieth forces ranking.
        dao.insertAll((1..19).map { task("t$it") })
        viewModel.tasks.await { it.size == 19 }
        assertFalse(viewModel.isRankingForced.value)
        dao.insert(task("t20"))
        assertTrue(viewModel.isRankingForced.await { it })
        (1..19).forEach { dao.update(task("t$it", quadrant = 1)) }
        // Sorting 19 tasks leaves one unsorted, and ranking stays forced. It lifts only once that
        // last task has a quadrant.
        viewModel.tasks.await { list -> list.count { it.quadrant == null } == 1 }
        assertTrue(viewModel.isRankingForced.value)
        dao.update(task("t20", quadrant = 2))
        assertFalse(viewModel.isRankingForced.await { !it })
    }

    @Test
    fun checkingAnOverdueTaskWhileViewingTodayMovesItToToday() = runBlocking {
        dao.insert(task("overdue", day = yesterday))
        // Checking an overdue task while viewing today marks it done and moves its day to today,
        // so it stays in today's list.
        viewModel.toggleDone(viewModel.tasks.await { it.isNotEmpty() }.single())
        val done = viewModel.tasks.await { it.single().done }.single()
        assertEquals(today.toString(), done.dayIso)
    }

    @Test
    fun aBlankTitleAddsNothing() {
        // A title of only spaces adds nothing. The second add shows the first one was dropped, not
        // just delayed.
        viewModel.addTask("   ")
        viewModel.addTask("Real task")
        assertEquals(listOf("Real task"), viewModel.tasks.await { it.isNotEmpty() }.map { it.title })
    }
}
