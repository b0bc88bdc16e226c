/*
 * Tests reminders in three ways: ReminderLogic.getNextTriggerMillis at fixed UTC instants, the
 * Reminders dialog arming an AlarmManager alarm at that computed time, and ReminderReceiver
 * posting one notification whose text is one of SnarkProvider.reminderMessages.
 */
package com.example.quadebex

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.quadebex.data.ReminderSettings
import com.example.quadebex.data.SnarkProvider
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule
    val app = AppTestRule()

    /**
     * Fixes the reminder time at 09:00 and the zone at UTC, so results are exact instants. A null
     * result stays null.
     */
    private fun next(enabled: Boolean, days: List<Boolean>, now: String) =
        ReminderLogic.getNextTriggerMillis(ReminderSettings(enabled, "09:00", days), Instant.parse(now), TimeZone.UTC)?.let { Instant.fromEpochMilliseconds(it).toString() }

    @Test
    fun nextTriggerRules() {
        val all = List(7) { true }
        // Day lists start with Monday, as the mondayOff and sundayOnly results below show.
        val mondayOff = listOf(false) + List(6) { true }
        val sundayOnly = List(6) { false } + true
        // 2026-12-07 is a Monday
        assertEquals("2026-12-07T09:00:00Z", next(true, all, "2026-12-07T08:00:00Z"))
        // At 09:30, today's 09:00 has passed, so the next trigger is tomorrow.
        assertEquals("2026-12-08T09:00:00Z", next(true, all, "2026-12-07T09:30:00Z"))
        // With Monday off, the next trigger is Tuesday, even at 08:00 on Monday.
        assertEquals("2026-12-08T09:00:00Z", next(true, mondayOff, "2026-12-07T08:00:00Z"))
        // With only Sunday on, the trigger is six days ahead, on 2026-12-13.
        assertEquals("2026-12-13T09:00:00Z", next(true, sundayOnly, "2026-12-07T08:00:00Z"))
        // Reminders turned off, or no day chosen, give no trigger.
        assertNull(next(false, all, "2026-12-07T08:00:00Z"))
        assertNull(next(true, List(7) { false }, "2026-12-07T08:00:00Z"))
    }

    @Test
    fun savingTheDialogWithRemindersOnArmsTheAlarm() {
        app.signUpAndIn()
        app.compose.onNodeWithText("Reminders").performClick()
        // The switch starts off under the default settings, so one click gives reminders on at
        // 09:00 every day.
        app.compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        app.compose.onNodeWithText("Save").performClick()
        val alarms = shadowOf(app.compose.activity.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        app.waitFor { alarms.peekNextScheduledAlarm() != null }
        // Recomputed from the same defaults and the current clock, so it matches the armed time as
        // long as both fall on the same side of today's 09:00.
        val expected = ReminderLogic.getNextTriggerMillis(ReminderSettings(true, "09:00", List(7) { true }), Clock.System.now(), TimeZone.currentSystemDefault())
        assertEquals(expected, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun theReceiverPostsOneOfTheReminderMessages() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // An empty Intent is enough for the receiver to post.
        ReminderReceiver().onReceive(context, Intent())
        // single() also checks that exactly one notification was posted.
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertTrue(shadowOf(posted).contentText in SnarkProvider.reminderMessages)
    }
}
