/*
 * Computes the epoch-millisecond time of the next reminder from seven weekday flags and an
 * "hour:minute" string in a given time zone. Returns null when reminders are disabled or no day is
 * selected.
 */
package com.example.quadebex

import com.example.quadebex.data.ReminderSettings
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object ReminderLogic {
    fun getNextTriggerMillis(
        settings: ReminderSettings,
        now: Instant,
        timeZone: TimeZone
    ): Long? {
        if (!settings.isEnabled) return null
        // Because at least one flag is true, the seven-day loop below always finds a day, provided
        // days holds at least seven entries.
        if (settings.days.none { it }) return null

        val currentDateTime = now.toLocalDateTime(timeZone)
        // A string without a colon or with non-numeric parts throws, and an out-of-range hour or
        // minute makes LocalTime throw.
        val timeParts = settings.time.split(":")
        val hour = timeParts[0].toInt()
        val minute = timeParts[1].toInt()
        val targetTime = LocalTime(hour, minute)

        // check today
        var date = currentDateTime.date
        // The comparison is strict, so a reminder exactly at the current minute is not scheduled
        // for today.
        if (currentDateTime.time < targetTime) {
            // isoDayNumber runs from Monday=1 to Sunday=7, so days[0] is Monday and days[6] is
            // Sunday.
            val dayIndex = date.dayOfWeek.isoDayNumber - 1
            if (settings.days[dayIndex]) {
                return LocalDateTime(date, targetTime).toInstant(timeZone).toEpochMilliseconds()
            }
        }

        // check next 7 days
        for (i in 1..7) {
            // Example: on Friday at 21:00, with time "20:00" and only Friday enabled, today is
            // skipped and i=7 returns next Friday at 20:00.
            date = date.plus(1, DateTimeUnit.DAY)
            val dayIndex = date.dayOfWeek.isoDayNumber - 1
            if (settings.days[dayIndex]) {
                return LocalDateTime(date, targetTime).toInstant(timeZone).toEpochMilliseconds()
            }
        }

        return null
    }
}
