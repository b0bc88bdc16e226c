/*
 * Runs MainActivity end to end under Robolectric through AppTestRule, which resets TestBackend and
 * gives each test a random new email. Each test signs up and in through the UI, acts through
 * visible text, clicks and text replacement, then checks the screen, the Room DAO, or the backend
 * tables read through the supabase client. TestBackend.stub.down lists request routes to refuse: a
 * test switches a route off, acts, clears it and syncs to see local and remote state agree. Every
 * wait idles the main looper and polls, rather than sleeping a fixed time.
 */
package com.example.quadebex

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.quadebex.data.RemoteSettings
import com.example.quadebex.data.RemoteTask
import com.example.quadebex.data.SnarkProvider
import com.example.quadebex.data.TaskEntity
import com.example.quadebex.data.getDatabaseBuilder
import com.example.quadebex.data.getRoomDatabase
import com.example.quadebex.data.supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppScreenTest {
    @get:Rule
    val app = AppTestRule()
    private val compose get() = app.compose
    private val today = Clock.System.todayIn(TimeZone.currentSystemDefault())

    /**
     * Always opens the first row's menu, so with several rows shown the chosen action applies to
     * whichever task is listed first.
     */
    private fun openMenuAndChoose(item: String) {
        compose.onAllNodesWithText("⋮").onFirst().performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    /**
     * Matches nodes whose role is Switch, which is the reminder toggle. onNode with it fails if
     * more than one switch is on screen.
     */
    private val reminderSwitch = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)

    /**
     * Reads the task table through the same getRoomDatabase and getDatabaseBuilder calls the other
     * test classes use, to check what the app stored locally.
     */
    private fun dao() = getRoomDatabase(getDatabaseBuilder()).taskDao()

    /**
     * Waits for Sync before clicking and again afterwards. The second wait idles the looper at
     * least once, so the work the click started gets to run.
     */
    private fun sync() {
        app.waitForText("Sync")
        compose.onNodeWithText("Sync").performClick()
        app.waitForText("Sync")
    }

    /**
     * Polls until no node shows the text, failing after AppTestRule's 10 s limit.
     */
    private fun gone(text: String) = app.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun signUpThenSignInReachesTheDayScreen() {
        app.signUpAndIn()
        compose.onNodeWithText(today.toString()).assertExists()
    }

    @Test
    fun emptyPasswordShowsTheServersError() {
        app.submit("Sign in", "")
        app.waitForText("Invalid login credentials", substring = true)
    }

    @Test
    fun addCheckEditMoveAndDeleteATask() {
        app.signUpAndIn()
        compose.onNodeWithText("Add").performClick()
        compose.waitForIdle()
        // Add with an empty title must create no row, so no row menu exists yet.
        compose.onAllNodesWithText("⋮").assertCountEquals(0)

        app.addTask("Write report")
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // The wait accepts any of SnarkProvider.completionMessages, because the test cannot tell
        // which message will be shown.
        app.waitFor { SnarkProvider.completionMessages.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }

        compose.onNodeWithText("Write report").performClick()
        compose.onNodeWithText("Write report").performTextReplacement("Write the final report")
        compose.onNodeWithText("Save").performClick()
        app.waitForText("Write the final report")

        openMenuAndChoose("SCHEDULE")
        app.waitForText("SCHEDULE")

        openMenuAndChoose("Delete")
        gone("Write the final report")

        app.addTask("Cancel the gym")
        // Refuses the deleted_tasks log. The task must still vanish locally, and a later sync must
        // still leave both the Room table and the remote tasks table empty.
        TestBackend.stub.down = setOf("POST /rest/v1/deleted_tasks")
        openMenuAndChoose("Delete")
        gone("Cancel the gym")
        val settled = System.currentTimeMillis() + 1000 // the refused remote delete comes back meanwhile
        app.waitFor { System.currentTimeMillis() > settled }
        TestBackend.stub.down = emptySet()
        sync()
        // The test compares whole lists with empty lists, so a leftover row from either delete
        // fails it.
        assertEquals(emptyList<TaskEntity>(), runBlocking { dao().getAllUncompletedTasks().first() })
        assertEquals(emptyList<RemoteTask>(), runBlocking { supabase.postgrest["tasks"].select().decodeList<RemoteTask>() })
    }

    @Test
    fun dayButtonsMoveTheDateAndTheList() {
        app.signUpAndIn()
        app.addTask("Call the bank")
        compose.onNodeWithText("Next day").performClick()
        // The header shows the date as LocalDate.toString text, so the test compares it with today
        // shifted by one day.
        app.waitForText(today.plus(1, DateTimeUnit.DAY).toString())
        // A task dated today is not listed on tomorrow's page.
        gone("Call the bank")
        compose.onNodeWithText("Previous day").performClick()
        // Two Previous day clicks starting from tomorrow end on yesterday, today minus one.
        compose.onNodeWithText("Previous day").performClick()
        app.waitForText(today.minus(1, DateTimeUnit.DAY).toString())
        compose.onNodeWithText("Today").performClick()
        app.waitForText("Call the bank")
    }

    @Test
    fun twentyUnsortedTasksMustBeSortedFirst() {
        app.signUpAndIn()
        // shown = false skips the wait for each title. The test instead waits for Sort your tasks,
        // which twenty unsorted tasks bring up.
        repeat(20) { app.addTask("Task $it", shown = false) }
        app.waitForText("Sort your tasks")
        repeat(19) {
            // Takes the first visible title that is exactly Task followed by digits, which leaves
            // out any other label that merely contains the search text.
            val title = compose.onAllNodesWithText("Task ", substring = true).fetchSemanticsNodes()
                .map { node -> node.config[SemanticsProperties.Text].single().text }.first { text -> text.matches(Regex("Task \\d+")) }
            // Assumes the first TODAY button belongs to that same first task. Waiting for its
            // title to go makes sure the next round reads an updated list.
            compose.onAllNodesWithText("TODAY").onFirst().performClick()
            app.waitFor { compose.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty() }
        }
        // With 19 of 20 tasks sorted, the sorting screen stays. Only sorting the last task brings
        // the day screen, with Next day, back.
        compose.onNodeWithText("Sort your tasks").assertExists()
        compose.onNodeWithText("TODAY").performClick()
        app.waitForText("Next day")
    }

    @Test
    fun syncBringsAnotherDevicesTaskAndSettingsAndPushesUnsyncedTasks() {
        app.signUpAndIn()
        val userId = supabase.auth.currentUserOrNull()!!.id
        val now = Clock.System.now().toString()
        runBlocking {
            // Writes as another device would, straight to the backend: reminders on at 07:45 for
            // Mon, Wed and Fri, and a task ranked schedule. It also adds a local row with synced =
            // false that only the app can push.
            supabase.postgrest["user_settings"].upsert(RemoteSettings(userId, true, "07:45", "true,false,true,false,true,false,false"))
            supabase.postgrest["tasks"].upsert(RemoteTask("tablet", userId, "From the tablet", false, now, "${today}T12:00:00Z", now, "schedule", null, null))
            dao().insert(TaskEntity("offline", "Made offline", today.toString(), false, synced = false))
        }
        sync()
        app.waitForText("From the tablet")
        // Seeing both ids on the server shows that one sync both pulled and pushed.
        assertEquals(setOf("tablet", "offline"), runBlocking { supabase.postgrest["tasks"].select().decodeList<RemoteTask>() }.map { it.id }.toSet())

        // With task POSTs refused, the edit is stored locally but stays unsynced, and a sync still
        // leaves exactly that edited row unsynced.
        TestBackend.stub.down = setOf("POST /rest/v1/tasks")
        compose.onNodeWithText("From the tablet").performClick()
        compose.onNodeWithText("From the tablet").performTextReplacement("Edited on the phone")
        compose.onNodeWithText("Save").performClick()
        app.waitFor { runBlocking { dao().getUnsyncedTasks() }.isNotEmpty() }
        sync()
        assertEquals(listOf("Edited on the phone"), runBlocking { dao().getUnsyncedTasks() }.map { it.title })
        TestBackend.stub.down = emptySet()

        compose.onNodeWithText("Reminders").performClick()
        // 07 is the hour of the pulled 07:45, so once it appears the dialog is showing the remote
        // values.
        app.waitForText("07")
        compose.onNode(reminderSwitch).assertIsOn()
        compose.onNodeWithContentDescription("for minutes").assertTextEquals("45")
        listOf("Mon", "Wed", "Fri").forEach { compose.onNodeWithText(it).assertIsSelected() }
        listOf("Tue", "Thu", "Sat", "Sun").forEach { compose.onNodeWithText(it).assertIsNotSelected() }
        val alarms = shadowOf(compose.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Pulling settings with reminders on must also arm an alarm in Robolectric's AlarmManager
        // shadow.
        assertNotNull(alarms.peekNextScheduledAlarm())

        // Turning reminders off while settings POSTs fail must still cancel the alarm. The
        // following sync must not bring the old remote setting back.
        TestBackend.stub.down = setOf("POST /rest/v1/user_settings")
        compose.onNode(reminderSwitch).performClick()
        compose.onNodeWithText("Save").performClick()
        app.waitFor { alarms.peekNextScheduledAlarm() == null }
        sync()
        compose.onNodeWithText("Reminders").performClick()
        app.waitForText("07")
        compose.onNode(reminderSwitch).assertIsOff()
    }

    @Test
    fun signOutReturnsToTheAuthScreenWithNoTasks() {
        app.signUpAndIn()
        app.addTask("Buy milk")
        compose.onNodeWithText("Sign out").performClick()
        app.waitForText("Create an account")
        // Signing out empties the local table. Signing in again below brings Buy milk back from
        // the server.
        assertEquals(emptyList<Any>(), runBlocking { dao().getAllUncompletedTasks().first() })

        app.submit("Sign in", "secret123")
        app.waitForText("Buy milk")
        // The second sign-out runs with logout refused, and it must still clear the session and
        // the local tasks.
        TestBackend.stub.down = setOf("POST /auth/v1/logout")
        compose.onNodeWithText("Sign out").performClick()
        app.waitForText("Create an account")
        app.waitFor { runBlocking { dao().getAllUncompletedTasks().first() }.isEmpty() }
        assertEquals(null, supabase.auth.currentSessionOrNull())
    }
}
