/*
 * Checks the Room DAO queries and the DataStore-backed SettingsRepository directly under
 * Robolectric, after setting the shared appContext to the test application.
 */
package com.example.quadebex

import androidx.test.core.app.ApplicationProvider
import com.example.quadebex.data.ReminderSettings
import com.example.quadebex.data.SettingsRepository
import com.example.quadebex.data.TaskEntity
import com.example.quadebex.data.appContext
import com.example.quadebex.data.createDataStore
import com.example.quadebex.data.getDatabaseBuilder
import com.example.quadebex.data.getRoomDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Before
    fun setUp() {
        appContext = ApplicationProvider.getApplicationContext()
    }

    /**
     * title repeats id so assertions can compare ids. By default a task is open and synced.
     */
    private fun task(id: String, day: String, done: Boolean = false, synced: Boolean = true) =
        TaskEntity(id = id, title = id, dayIso = day, done = done, synced = synced)

    @Test
    fun daoQueriesReturnWhatTheirSqlSays() = runBlocking {
        val dao = getRoomDatabase(getDatabaseBuilder()).taskDao()
        // Rows on 2026-12-11, ten days earlier and one day later, mixing done and synced flags so
        // each query's filter and order show.
        dao.insertAll(listOf(
            task("today-done", "2026-12-11", done = true), task("today-open", "2026-12-11", synced = false),
            task("old-open", "2026-12-01", synced = false), task("old-done", "2026-12-01", done = true),
            task("next-open", "2026-12-12")
        ))
        val day = dao.getTasksForDay("2026-12-11").first().map { it.id }
        // The day query returns only rows of that day, open ones before done ones.
        assertEquals(listOf("today-open", "today-done"), day)
        val withOverdue = dao.getTasksForDayWithOverdue("2026-12-11").first().map { it.id }
        // Earlier open tasks join today's, in an order not checked, while the done task comes
        // last. Done tasks from earlier days are left out.
        assertEquals(setOf("today-open", "old-open"), withOverdue.dropLast(1).toSet())
        assertEquals("today-done", withOverdue.last())
        // Uncompleted tasks from all days come latest day first: 12-12, then 12-11, then 12-01.
        assertEquals(listOf("next-open", "today-open", "old-open"), dao.getAllUncompletedTasks().first().map { it.id })
        // getUnsyncedTasks returns a plain list from a suspend call, so it needs no first().
        assertEquals(setOf("today-open", "old-open"), dao.getUnsyncedTasks().map { it.id }.toSet())
    }

    @Test
    fun settingsStartAtTheirDefaultsThenKeepWhatWasStored() = runBlocking {
        val repository = SettingsRepository(createDataStore(appContext))
        // Defaults are reminders off, 09:00, and all seven days on.
        assertEquals(ReminderSettings(false, "09:00", List(7) { true }), repository.reminderSettings.first())
        val changed = ReminderSettings(true, "07:30", listOf(true, false, true, false, true, false, false))
        repository.updateSettings(changed)
        assertEquals(changed, repository.reminderSettings.first())
    }
}
